package com.velnenor.home.customization;

import java.util.List;

/**
 * Creates Customizations to run at startup, and Customizations to run on
 * major upgrades.
 *
 * This basically just defined which classes are to be used for the startup customization process
 * and which are used for the upgrade customization process.
 *
 * On first run:
 * 1. Load all installed packages.
 * 2. Run all the Customizations from getProductCustomizations()
 * 3. Set the flag to executed status.
 *
 * On upgrade:
 * 1. Set flag to upgrade status.
 * 2. Load all installed packages.
 * 3. Run all the Customizations from getUpgradeCustomizations()
 * 4. Set flag to 'ran upgrade', or set it to execute on first run. (happens when the upgrade
 *    customizations failed to run, and the product customizations should be run)
 */
public interface CustomizationFactory {

    /**
     * Returned customizations run on first start, and again whenever the stored state shows a new
     * product run is needed or an upgrade fell back.
     */
    public List<Customization> getProductCustomizations();

    /**
     * Upgrade customizations run only when every one of them reports isUpgradable() and nothing is
     * stored as completed yet.
     */
    public List<Customization> getUpgradeCustomizations();

}
