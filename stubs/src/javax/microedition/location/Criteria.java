// Stand-in for JSR-179 (Location API) Criteria: only the power preference, which the stand-in ignores.
package javax.microedition.location;

public class Criteria {
    public static final int NO_REQUIREMENT = 0, POWER_USAGE_LOW = 1, POWER_USAGE_MEDIUM = 2, POWER_USAGE_HIGH = 3;

    /**
     * The level is ignored; JSR-179's Criteria keeps it for getPreferredPowerConsumption.
     */
    public void setPreferredPowerConsumption(int level) {
    }
}
