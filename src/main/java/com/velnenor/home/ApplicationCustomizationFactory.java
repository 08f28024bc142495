/*
 * Builds, once in the constructor, the two fixed lists of customizations the application runs. The
 * product list covers desktop, app tray, stage and application settings, and the upgrade list also
 * covers statistics, badges and folders. Stage entries are left out of both lists when
 * HomeApplication reports a tablet layout. A phone therefore gets 4 product and 7 upgrade entries,
 * and a tablet 3 and 6. The getters return these same list objects, not copies.
 */
package com.velnenor.home;

import android.content.Context;

import com.velnenor.home.apptray.AppTrayProductCustomization;
import com.velnenor.home.apptray.AppTrayUpgradeCustomization;
import com.velnenor.home.badge.BadgeUpgradeCustomization;
import com.velnenor.home.customization.Customization;
import com.velnenor.home.customization.CustomizationFactory;
import com.velnenor.home.desktop.DesktopProductCustomization;
import com.velnenor.home.desktop.DesktopUpgradeCustomization;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.folder.FolderUpgradeCustomization;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.stage.StageProductCustomization;
import com.velnenor.home.stage.StageUpgradeCustomization;
import com.velnenor.home.statistics.StatisticsUpgradeCustomization;
import com.velnenor.home.storage.Storage;

import java.util.ArrayList;
import java.util.List;

/**
 * A customization factory for the application.
 */
public class ApplicationCustomizationFactory implements CustomizationFactory {

    private List<Customization> mProductCustomization = new ArrayList<Customization>();
    private List<Customization> mUpgradeCustomization = new ArrayList<Customization>();

    /**
     * Creates an instance of the customization factory for the application.
     * @param context
     *            The context to perform operations within.
     * @param packageHandler PackageHandler model instance.
     * @param folderManager The folder manager.
     * @param storage The storage.
     */
    public ApplicationCustomizationFactory(Context context, PackageHandler packageHandler,
            FolderManager folderManager, Storage storage) {
        // Read once, so both lists make the same tablet decision.
        boolean useTabletLayout = HomeApplication.useTabletLayout();

        // Add product customization
        mProductCustomization.add(new DesktopProductCustomization(context, packageHandler,
                folderManager, storage));
        mProductCustomization.add(new AppTrayProductCustomization(context, packageHandler,
                folderManager, storage));
        if (!useTabletLayout) {
            mProductCustomization.add(new StageProductCustomization(context, packageHandler,
                    folderManager, storage));
        }
        // The product and upgrade lists each get their own ApplicationCustomization instance, so
        // the flag fields parsed for one are not seen by the other.
        mProductCustomization.add(new ApplicationCustomization(context));

        // Add upgrade customization
        mUpgradeCustomization.add(new ApplicationCustomization(context));
        // Upgrade entries are added in this fixed order, and the getter exposes them in the same
        // order.
        mUpgradeCustomization.add(new StatisticsUpgradeCustomization(context, storage));
        mUpgradeCustomization.add(new BadgeUpgradeCustomization(context, storage));
        mUpgradeCustomization.add(new FolderUpgradeCustomization(context, storage));
        if (!useTabletLayout) {
            mUpgradeCustomization.add(new StageUpgradeCustomization(context, storage));
        }
        // Stage, when present, always precedes app tray and desktop in the upgrade list.
        mUpgradeCustomization.add(new AppTrayUpgradeCustomization(context, storage));
        mUpgradeCustomization.add(new DesktopUpgradeCustomization(context, storage));
    }

    @Override
    public List<Customization> getProductCustomizations() {
        // Callers receive the internal list, so any change they make to it shows up in later calls
        // to this getter.
        return mProductCustomization;
    }

    @Override
    public List<Customization> getUpgradeCustomizations() {
        // Same as the product getter: the returned list is the one filled by the constructor.
        return mUpgradeCustomization;
    }
}
