package com.velnenor.home.customization;

/**
 * Interface to all customizations that can be executed at product build time and upgrades.
 */
public interface Customization {

    /**
     * Called first
     */
    void preCustomization();

    /**
     * Run the actual customization
     *
     * @return true if the customization succeeded
     */
    boolean applyCustomization();

    /**
     * Called last
     */
    void postCustomization();

    /**
     * @return true if customization can be upgraded
     */
    boolean isUpgradable();

    /** Called at the very end */
    void finalizeCustomization();

    /** Register that this customization was successfully completed */
    void storeData();

    /** Clear the registered data */
    void clearData();

    /**
     * @return the code for this customization.
     */
    int getCustomizationIdentifier();

    /**
     * @return Human readable name for the customization
     */
    String getName();

}
