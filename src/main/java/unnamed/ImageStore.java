/*
 * Caches map tile images in a single record store named "imagestorerecord", one record per tile.
 * Each record holds the tile's row and column as ints, its two point1 coordinates as UTF strings,
 * and then the raw image bytes. saveImage appends a record and puts the returned record id into
 * the tile's requestId; loadImage reads that record back; loadAllEntries rebuilds a tile from
 * every stored header. All three open the store lazily into the shared recordStore handle,
 * closeStore drops it, and clearStore deletes the whole store. Every public method is synchronized
 * on the one instance, so only one thread uses the handle at a time.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class ImageStore {
	/**
	 * Shared instance that the rest of the program calls; the record store handle lives in it.
	 */
	public static ImageStore instance = new ImageStore();
	private RecordStore recordStore = null;
	/**
	 * Scratch fields that loadAllEntries fills from each record header before it builds a tile.
	 */
	private int storedRow = 0;
	private int storedColumn = 0;

	public final synchronized void saveImage(MapTile mt, byte[] imgData) {
		if (imgData == null || imgData.length <= 0
				|| MapCanvas2.instance == null || mt == null)
			return;
		try {
			if (recordStore == null) {
				try {
					recordStore = RecordStore.openRecordStore(
							"imagestorerecord", true);
				} catch (RecordStoreException rse) {
					if (mt != null)
						mt.loading = false;
					mt = null;
					return;
				} catch (Exception ee) {

				}
			}
			DataOutputStream dos = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			byte[] finalBytes = null;
			try {
				dos.writeInt(mt.row);
				dos.writeInt(mt.column);
				// The coordinates are stored as decimal text and parsed back with
				// Double.parseDouble in loadAllEntries.
				dos.writeUTF(mt.point1X + "");
				dos.writeUTF(mt.point1Y + "");
				dos.write(imgData);
				dos.flush();
				finalBytes = baos.toByteArray();
				dos.close();
				baos.close();
			} catch (IOException ee) {
			} catch (Exception e) {
			}
			int freeSize = 0;
			int totalEntries = 0;
			try {
				freeSize = recordStore.getSizeAvailable();
				totalEntries = recordStore.getNumRecords();
			} catch (RecordStoreNotOpenException rsnoe) {
			} catch (Exception e) {
			}
			// Tiles in column 0 need twice the record size free, other columns need it once. For
			// example, a 1000-byte record at column 0 needs 2000 free bytes, but at column 3 it
			// needs 1000.
			if (freeSize >= (mt.column == 0 ? 2 : 1) * finalBytes.length) {
				try {
					// addRecord returns the new record id, which loadImage later uses to find
					// these bytes.
					if (recordStore != null)
						mt.requestId = recordStore.addRecord(finalBytes, 0,
								finalBytes.length);
				} catch (RecordStoreFullException rsfe) {
					// When the device reports the store full, the cached maps are cleared instead
					// of storing this tile.
					ScreenManager.instance.show(" Clearing Cache...", true);
					MapCanvas2.instance.doClearMaps();
					return;
				} catch (RecordStoreNotOpenException rsnoe) {
				} catch (RecordStoreException rse) {
				} catch (Exception e) {
				} catch (OutOfMemoryError e) {
					mt = null;
					MapCanvas.instance.showMemoryFull();
					return;
				}
				mt = null;
				return;
			}
			// Not enough space and at least four records: the cached maps are cleared. With fewer
			// records the tile is only marked as no longer loading and is not stored.
			if (totalEntries >= 4) {
				ScreenManager.instance.show(" Clearing Cache...", true);
				if(MapCanvas2.instance != null)
					MapCanvas2.instance.doClearMaps();
				return;
			}
			if (mt != null)
				mt.loading = false;
		} catch (OutOfMemoryError e) {
			if (mt != null)
				mt.disable();
			MapCanvas.instance.showMemoryFull();
			return;
		} catch (NullPointerException e) {
			return;
		}
		mt = null;
	}

	public final synchronized void loadImage(MapTile mt) {
		// Record ids start at 1, so a requestId of zero or below means the tile was never saved.
		if (mt == null || mt.requestId <= 0)
			return;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		if (recordStore == null) {
			try {
				recordStore = RecordStore.openRecordStore("imagestorerecord",
						true);
			} catch (RecordStoreException rse) {
			}
		}
		if (recordStore != null) {
			try {
				bais = new ByteArrayInputStream(recordStore
						.getRecord(mt.requestId));
			} catch (RecordStoreNotOpenException rsnoe) {
			} catch (InvalidRecordIDException e) {
				// The record no longer exists, so the tile is reset rather than left pointing at a
				// missing id.
				mt.reset();
			} catch (RecordStoreException rse) {
			}
			if (bais != null) {
				dis = new DataInputStream(bais);
				try {
					// skip the tile header: row, column and both coordinates
					dis.readInt();
					dis.readInt();
					dis.readUTF();
					dis.readUTF();
					// On a byte-array stream, available() is the number of bytes left after the
					// header, which is the full image length.
					byte[] imgarr = new byte[dis.available()];
					dis.read(imgarr);
					mt.setImageData(imgarr);
				} catch (IOException e) {
				} catch (Exception e) {
				} catch (OutOfMemoryError e) {
					bais = null;
					dis = null;
					MapCanvas.instance.showMemoryFull();
				}
				try {
					if (dis != null)
						dis.close();
				} catch (IOException e) {
				}
				try {
					if (bais != null)
						bais.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public final synchronized void loadAllEntries() {
		if (recordStore == null) {
			try {
				recordStore = RecordStore.openRecordStore("imagestorerecord",
						true);
			} catch (RecordStoreNotFoundException rsnfe) {
			} catch (RecordStoreException rse) {
			}
		}
		if (recordStore != null) {
			try {
				RecordEnumeration enumeration = recordStore
						.enumerateRecords(null, null, true);
				ByteArrayInputStream bais = null;
				DataInputStream dis = null;
				int requestId = 0;
				double latitude = 0, longitude = 0;
				if (enumeration != null) {
					while (enumeration.hasNextElement()) {
						try {
							requestId = enumeration.nextRecordId();
						} catch (InvalidRecordIDException e) {
						}
						try {
							bais = new ByteArrayInputStream(recordStore
									.getRecord(requestId));
						} catch (InvalidRecordIDException e) {
						} catch (RecordStoreNotOpenException rsnoe) {
						} catch (RecordStoreException rse) {
						}
						if (bais != null) {
							dis = new DataInputStream(bais);
							try {
								storedRow = dis.readInt();
								storedColumn = dis.readInt();
								latitude = Double.parseDouble(dis.readUTF());
								longitude = Double.parseDouble(dis.readUTF());
							} catch (NumberFormatException nfe) {
							} catch (IOException ioe) {
							}
							try {
								dis.close();
							} catch (IOException e) {
							}
							try {
								bais.close();
							} catch (IOException e) {
							}
							bais = null;
						}
						// A tile is built for each enumerated record from its header and record
						// id; this method keeps no reference to it.
						new MapTile(storedRow, storedColumn, latitude,
								longitude, requestId);
					}
					// Releases the enumeration's resources once every record has been visited.
					enumeration.destroy();
				}
			} catch (RecordStoreNotOpenException rsnoe) {
			} catch (NullPointerException e) {
			} catch (OutOfMemoryError e) {
			}
		}
	}

	public final synchronized void clearStore() {
		// The store is deleted only after every open has been matched by a close. A successful
		// close leaves recordStore set, so the retry below can close again; a failing close nulls
		// it, which stops the retry.
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (RecordStoreNotOpenException rsnoe) {
				recordStore = null;
			} catch (RecordStoreException rse) {
				recordStore = null;
			}
		}
		try {
			RecordStore.deleteRecordStore("imagestorerecord");
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
			// still open: close once more, until a close fails
			if (recordStore != null)
				clearStore();
        } catch (OutOfMemoryError e) {
		}
		// Cleared so the next save or load creates a fresh empty store.
		recordStore = null;
	}

	public final synchronized void closeStore() {
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (RecordStoreNotOpenException rsnoe) {
			} catch (RecordStoreException rse) {
			} catch (Exception ioe) {
			}
			// Dropping the handle makes the next save or load reopen the store.
			recordStore = null;
		}
	}
}
