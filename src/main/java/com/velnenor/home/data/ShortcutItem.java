package com.velnenor.home.data;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velnenor.flix.util.Utils;
import com.velnenor.home.bitmap.BitmapUtils;

/**
 * A data object that represents a Shortcut. To start the activity which the
 * shortcut represents see {@link #getIntent()}.
 */
public class ShortcutItem extends Item {

    private String mPackagename;
    private String mLabel;
    private Intent mIntent;
    private Bitmap mImage;
    private String mPackageResourceName;
    private String mIconResourceName;

    /**
     * Constructs a shortcut with the provided parameters.
     *
     * @param packagename the package name
     * @param label the name of the shortcut as shown to the user.
     * @param intent the intent which this shortcut represents.
     */
    public ShortcutItem(String packagename, String label, Intent intent) {
        init(packagename, label, intent);
    }

    /**
     * Copy constructor, does not copy the unique id @see {@link Item#getUniqueId()}.
     * @param item The shortcut item to copy
     */
    public ShortcutItem(ShortcutItem item) {
        super(item);
        init(item.mPackagename, item.mLabel, item.mIntent);

        mIconResourceName = item.mIconResourceName;
        mPackageResourceName = item.mPackageResourceName;
        if (item.mImage != null) {
            // The bitmap is copied, not shared, so recycling or changing the source image does not
            // affect the copy.
            mImage = item.mImage.copy(item.mImage.getConfig(), false);
        }
    }

    /**
     * Set shortcut data after creation.
     * @param image the byte data representing the shortcut image
     * @param packageResourceName name of the package used for looking up the icon resource
     * @param iconResourceName name of the icon
     */
    public void setShortcutData(byte[] image,String packageResourceName, String iconResourceName){
        // If decoding fails, decodeByteArray returns null, which leaves the shortcut with no
        // image.
        mImage = image != null ? BitmapFactory.decodeByteArray(image, 0, image.length) : null;
        mPackageResourceName = packageResourceName;
        mIconResourceName = iconResourceName;
    }

    /**
     * Set shortcut data after creation.
     * @param image the Bitmap representing the shortcut image
     * @param packageResourceName name of the package used for looking up the icon resource
     * @param iconResourceName name of the icon
     */
    public void setShortcutData(Bitmap image, String packageResourceName, String iconResourceName){
        mImage = image;
        mPackageResourceName = packageResourceName;
        mIconResourceName = iconResourceName;
    }

    /**
     * Set shortcut data after creation.
     * @param packageResourceName name of the package used for looking up the icon resource
     * @param iconResourceName name of the icon
     */
    public void setShortcutData(String packageResourceName, String iconResourceName){
        // The cast picks the Bitmap overload. A bare null would be ambiguous between the byte[]
        // and Bitmap versions.
        setShortcutData((Bitmap)null, packageResourceName, iconResourceName);
    }

    /**
     * @return byte array allocated on the heap with the shortcut image, or null if no shortcut
     *         image has been set.
     */
    public byte[] getImageData() {
        // The image is encoded again on every call, so repeated calls allocate new arrays each
        // time.
        return mImage != null ? BitmapUtils.convertBitmapToByteArray(mImage) : null;
    }

    /**
     * @return the shortcut image
     */
    public Bitmap getBitmap() {
        return mImage;
    }

    /**
     * @return the name of the package used to retrieve the shortcut icon.
     */
    public String getPackageResourceName() {
        return mPackageResourceName;
    }

    /**
     * @return the name of shortcut icon.
     */
    public String getIconResourceName() {
        return mIconResourceName;
    }

    /**
     * @return the label of the shortcut as shown to the user
     */
    public String getLabel() {
        return mLabel;
    }

    /**
     * @return true if the shortcut intent has the CATEGORY_LAUNCHER category and the action is
     * set to ACTION_MAIN. False otherwise.
     */
    public boolean isLauncherShortcut() {
        // The action and category are checked on the stored copy of the intent, not on the
        // caller's original.
        return (mIntent != null && mIntent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && Intent.ACTION_MAIN.equals(mIntent.getAction()));
    }

    @Override
    public Intent getIntent() {
        return mIntent;
    }

    @Override
    public String getPackageName() {
        return mPackagename;
    }

    /**
     * @return the class name of the component which this shortcut starts.
     */
    public String getClassName() {
        return getClassName(mIntent);
    }

    /**
     * filterHashCode covers action, data, type, component, package and categories but not extras.
     * Intents that differ only in extras therefore hash and compare equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mIntent == null) ? 0 : mIntent.filterHashCode());
        result = prime * result + ((mLabel == null) ? 0 : mLabel.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ShortcutItem other = (ShortcutItem) obj;
        if (mIntent == null) {
            if (other.mIntent != null) {
                return false;
            }
        } else if (!mIntent.filterEquals(other.mIntent)) {
            return false;
        }
        if (mLabel == null) {
            if (other.mLabel != null) {
                return false;
            }
        } else if (!mLabel.equals(other.mLabel)) {
            return false;
        }
        return true;
    }

    /**
     *
     * @param other item to compare
     * @return true if this shortcut is constructed from the same intent. False otherwise.
     */
    public boolean hasSameIntent(ShortcutItem other) {
        boolean result;
        if (other == null) {
            result = false;
        } else {
            Intent intent1 = getIntent();
            Intent intent2 = other.getIntent();
            if (intent1 == intent2) {
                result = true;
            } else if (intent1 == null || intent2 == null) {
                result = false;
            } else {
                final String title1 = getLabel();
                final String title2 = other.getLabel();
                if (title1 == null && title2 == null) {
                    result = true;
                } else {
                    // Labels are compared case-insensitively here, unlike equals. For example,
                    // "Mail" and "mail" match.
                    result = title1 != null && title1.equalsIgnoreCase(title2);
                }
                if (result) {
                    // Package and component are cleared on copies so the URI comparison covers
                    // everything else, extras included. They are then checked separately below.
                    Intent tmpIntent1 = new Intent(intent1);
                    tmpIntent1.setPackage(null);
                    tmpIntent1.setComponent(null);
                    Intent tmpIntent2 = new Intent(intent2);
                    tmpIntent2.setPackage(null);
                    tmpIntent2.setComponent(null);
                    result = tmpIntent1.toUri(0).equals(tmpIntent2.toUri(0));
                }
                if (result) {
                    // Component takes precedence. The package is compared only when neither intent
                    // names a component.
                    if (intent1.getComponent() == null && intent2.getComponent() == null) {
                        result = Utils.equals(intent1.getPackage(), intent2.getPackage());
                    } else {
                        result = Utils.equals(intent1.getComponent(), intent2.getComponent());
                    }
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return super.toString() +
                "\n package name " + mPackagename +
                "\n label " + mLabel +
                "\n intent " + mIntent +
                "\n package resource name " + mPackageResourceName +
                "\n icon resource name" + mIconResourceName;
    }

    /**
     * The component's package takes precedence, then the intent's package, then the supplied name.
     */
    private String getPackageName(String packageName, Intent intent) {
        String result = packageName;
        if (intent != null) {
            ComponentName componentName = intent.getComponent();
            if (componentName != null && componentName.getPackageName() != null) {
                result = componentName.getPackageName();
            } else {
                String iPackageName = intent.getPackage();
                if (iPackageName != null) {
                    result = iPackageName;
                }
            }
        }
        return result;
    }

    private String getClassName(Intent intent) {
        String result = null;
        if (intent != null) {
            ComponentName componentName = intent.getComponent();
            if (componentName != null) {
                result = componentName.getClassName();
            }
        }
        return result;
    }

    private void init(String packageName, String label, Intent intent) {
        mPackagename = getPackageName(packageName, intent);
        // A null label becomes "", so getLabel never returns null.
        mLabel = label != null ? label : "";
        // A defensive copy, so later changes to the caller's intent do not change this shortcut.
        mIntent = intent != null ? new Intent(intent) : null;
    }
}
