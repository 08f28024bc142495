/*
 * Checks what the home builds on its first start from two kinds of customization input. In one
 * test, operator XML in the settings grammar is served from the static FILES map through a
 * shadowed Resources, so the map must be filled before StartExample.start(). In the others, gzip
 * XML files in the earlier home's format and its shared preferences go into the files folder
 * first. Each test then reads back the storage, the desktop model, the app-tray preference and the
 * last dialog. The string builders compose the XML so that each expected value can be traced to
 * one input.
 */
package com.velnenor.home.customization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Base64;

import com.sahaab.home.R;
import com.velnenor.home.HomeActivity;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.StartExample;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.presenter.view.FolderItemView;
import com.velnenor.home.statistics.StatisticsItem;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.XmlResourceParserImpl;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowResources;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;

/** The first start's customization files: an operator's, and those of the home it upgrades. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CustomizationJobsTest.OperatorResources.class)
public class CustomizationJobsTest {

    /** The device's resources, with an operator's files in place of the app's custom_settings_*. */
    @Implements(Resources.class)
    public static class OperatorResources extends ShadowResources {
        /**
         * Maps a resource id to the XML text that replaces it. It is static because the runtime
         * creates the shadow instances, and it outlives a test until newDevice clears it.
         */
        static final Map<Integer, String> FILES = new HashMap<Integer, String>();

        @Implementation
        @Override
        protected XmlResourceParser loadXmlResourceParser(int id, String type) {
            // Ids not in the map fall through to the app's real resources, so only the files a
            // test registers are replaced.
            if (!FILES.containsKey(id)) {
                return super.loadXmlResourceParser(id, type);
            }
            try {
                // The text is parsed into a DOM and wrapped in the runtime's parser
                // implementation, so the app reads it as it would a compiled XML resource. The
                // path and package names only label that parser.
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                return new XmlResourceParserImpl(factory.newDocumentBuilder().parse(new InputSource(
                        new StringReader(FILES.get(id)))), Paths.get("operator.xml"),
                        "com.sahaab.home", "com.sahaab.home", null);
            } catch (Exception e) {
                // Any parse failure becomes unchecked, so a malformed test string fails the test
                // when the app loads it.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Each test is a new device: no operator files (StartExample.start() gives a new process). */
    @Before
    public void newDevice() {
        // Without this, one test's operator files would still be in the static map and would apply
        // to the upgrade tests that follow.
        OperatorResources.FILES.clear();
    }

    @Test
    public void operatorSettingsAddAndRemoveItemsAndSetTheSortOrder() {
        StartExample.installApp("com.google.android.youtube",
                "com.google.android.youtube.app.honeycomb.Shell$HomeActivity", "YouTube");
        StartExample.installApp("com.example.game", "com.example.game.Game", "Game");
        installWidget("com.example.game.ScoreWidget");
        installWidget("com.example.game.NewsWidget");
        // These are prefixes ending in "name=.". For example, game + "Game folder=tools" reads
        // "package-name=com.example.game name=.Game folder=tools", which groups splits into three
        // settings.
        String game = "package-name=com.example.game name=.";
        String youtube = "package-name=com.google.android.youtube folder=tools name=.";
        String desktopYoutube = "package-name=com.google.android.youtube name=.";
        // The desktop file adds items and then removes some of them: the camera activity, the
        // "Other" shortcut, the "old" folder and NewsWidget. None of these appears in the expected
        // desktop list.
        operatorFile(R.xml.custom_settings_desktop,
                groups("remove-activities", "package-name=com.android.camera name=.CameraActivity"),
                groups("shortcuts", "name=Example uri=http://example.com/ pane=1 x=1",
                        "name=Other uri=http://other.example/ pane=1 x=2"),
                groups("remove-shortcuts", "name=Other uri=http://other.example/"),
                groups("folders", "id=tools name=Tools", "id=old name=Old x=1"),
                groups("remove-folders", "id=old"),
                // YouTube goes in and out of the folder and the desktop under two of its old names
                // (aliases).
                groups("activities", game + "Game folder=tools", youtube + "HomeActivity",
                        desktopYoutube + "HomeActivity pane=1 x=3 y=0"),
                groups("remove-activities", youtube + "app.froyo.phone.HomeActivity",
                        desktopYoutube + "app.froyo.phone.HomeActivity"),
                groups("widgets", game + "ScoreWidget pane=2 width=2 height=1",
                        game + "NewsWidget pane=2 y=2 width=4 height=1"),
                groups("remove-widgets", game + "NewsWidget"));
        // Game asks for stage position 2, and the expected stage keeps the default apps around it.
        operatorFile(R.xml.custom_settings_stage, groups("activities", game + "Game position=2"));
        String settings = "package-name=com.android.settings name=.Settings position=";
        // Settings is listed twice, at positions 2 and 1. The assertions below expect exactly one
        // Settings item in the whole app tray, at position 1.
        operatorFile(R.xml.custom_settings_apptray, groups("app-tray", "sorting-order=alpha"),
                groups("folders", "id=apps name=Apps position=0"),
                groups("activities", settings + "2", game + "Game folder=apps", settings + "1"));

        HomeActivity activity = StartExample.start().get();
        Storage storage = StorageManager.getStorage(activity);
        // Each entry is name@page/col,row. For example, "name=Example ... pane=1 x=1" with no y
        // becomes Example@1/1,0.
        assertEquals(Arrays.asList("Example@1/1,0", "ScoreWidget@2/0,0", "Settings@0/1,3", "Tip@0/0,1",
                "Tools@0/0,0"), names(storage.getPageViewItems("desktop")));
        // Game is named with folder=tools, so it sits inside the folder at position 0 rather than
        // on the grid.
        assertEquals(Arrays.asList("Game@0/0"), folder(storage, "tools"));
        assertEquals(Arrays.asList("BrowserActivity@0/3", "DialtactsActivity@0/0", "Game@0/2",
                "PeopleActivity@0/1"), names(storage.getPageViewItems("stage")));
        List<Item> apptray = storage.getPageViewItems("apptray");
        assertEquals(Arrays.asList("Apps@0/0", "Settings@0/1"), names(apptray.subList(0, 2)));
        // Counts Settings entries across the whole app tray, not just the first two, to prove the
        // duplicate entry was not shown twice.
        int settingsShown = 0;
        for (Item item : apptray) {
            settingsShown += "com.android.settings".equals(item.getPackageName()) ? 1 : 0;
        }
        assertEquals(1, settingsShown);
        assertEquals(Arrays.asList("Game@0/0"), folder(storage, "apps"));
        assertEquals("alpha", sortOrder());
        // Checks that the folder reaches the rendered scene and not only the storage.
        assertEquals("Tools", HomeTestSupport.findAll(HomeTestSupport.mainView(activity).getScene(),
                FolderItemView.class).get(0).getLabel());
    }

    @Test
    public void upgradeBringsOverTheOldHome() throws IOException {
        writeUpgradeFiles();
        HomeActivity activity = StartExample.start().get();
        HomeApplication app = (HomeApplication) activity.getApplication();
        assertDialogWas(R.string.home_customization_upgrading_txt);
        assertNotNull(HomeTestSupport.mainView(activity));
        Storage storage = StorageManager.getStorage(app);
        // Each item comes from one desk(...) call in writeUpgradeFiles. For example, desk(1, 3, 3,
        // shortcut) becomes Example@1/3,3, and the info group labelled "Games" becomes a folder at
        // 0/0,0.
        assertEquals(Arrays.asList("CameraActivity@2/1,2", "Example@1/3,3", "Games@0/0,0"),
                names(storage.getPageViewItems("desktop")));
        // The info group's uuid becomes the folder id, and the folder's contents come from
        // infogroups.xml.gz.
        assertEquals(Arrays.asList("ConversationList@0/0", "PeopleActivity@0/1"), folder(storage, UUID));
        // The old stage list holds Settings, an empty value and the browser. The empty slot leaves
        // position 1 free, so the browser lands at 2.
        assertEquals(Arrays.asList("BrowserActivity@0/2", "Settings@0/0"),
                names(storage.getPageViewItems("stage")));
        assertEquals(Arrays.asList("DialtactsActivity@0/1", "Settings@0/0"),
                names(storage.getPageViewItems("apptray").subList(0, 2)));
        // Comes from badges.xml.gz, which maps the messaging activity to the string "3".
        assertEquals("3", StorageManager.getBadgeManager(app).getBadgeMessage(
                new ActivityItem(MMS, MMS + ".ui.ConversationList")));
        StatisticsItem stats = storage.getApplicationStatistics().get(0);
        // 3 is the sum of start_count_apptray 1 and start_count_desktop 2 from statistics.xml.gz.
        assertEquals(BROWSER + ".BrowserActivity 3", stats.getName() + " " + stats.getStartCount());
        DesktopModel model = app.getDesktopModel();
        // Follows from desktop_number_of_panes 5 and desktop_home_pane 2 in the old
        // desktop_preferences.
        assertEquals("5 panes, home 2", model.getPageCount() + " panes, home " + model.getHomePageId());
        // The old int preference 1 is expected to come over as the "alpha" sort order.
        assertEquals("alpha", sortOrder());
    }

    @Test
    public void missingRequiredUpgradeFileRunsTheProductDefaults() throws IOException {
        writeUpgradeFiles();
        // With the app-tray file gone, the test expects the upgrade to be dropped in favour of the
        // product's own customization, with the default desktop and three pages.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "apptray.xml.gz").delete();
        HomeApplication app = (HomeApplication) StartExample.start().get().getApplication();
        assertDialogWas(R.string.home_customization_run_customization_txt);
        Storage storage = StorageManager.getStorage(app);
        assertEquals(Arrays.asList("CameraActivity@0/0,3", "Settings@0/1,3", "Tip@0/0,0"),
                names(storage.getPageViewItems("desktop")));
        assertEquals(4, storage.getPageViewItems("stage").size());
        assertEquals(3, app.getDesktopModel().getPageCount());
    }

    @Test
    public void malformedUpgradeFileKeepsWhatCouldBeRead() throws IOException {
        writeUpgradeFiles();
        // Overwrites the desktop file with XML that stops after the first item. The test expects
        // that item and the other old files to be kept.
        gz("desktop.xml.gz", "<desktop><java.util.ArrayList>" + desk(2, 1, 2, CAMERA) + "<broken");
        HomeActivity activity = StartExample.start().get();
        assertDialogWas(R.string.home_customization_upgrading_txt);
        assertNotNull(HomeTestSupport.mainView(activity));
        Storage storage = StorageManager.getStorage(activity);
        assertEquals(Arrays.asList("CameraActivity@2/1,2"), names(storage.getPageViewItems("desktop")));
        assertEquals(Arrays.asList("BrowserActivity@0/2", "Settings@0/0"),
                names(storage.getPageViewItems("stage")));
    }

    /**
     * Checks the latest dialog's text, that it could not be cancelled, and that it is no longer
     * showing, meaning it was dismissed once the job ended.
     */
    private static void assertDialogWas(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(message),
                shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(dialog.isShowing());
    }

    /** Names and places (page/position or page/column,row), sorted. */
    private static List<String> names(List<Item> items) {
        List<String> names = new ArrayList<String>();
        for (Item item : items) {
            // Each known item type gives its own label. Any other item is written as "Tip".
            String name = item instanceof ShortcutItem ? ((ShortcutItem) item).getLabel()
                    : item instanceof FolderItem ? ((FolderItem) item).getName()
                    : item instanceof WidgetItem ? ((WidgetItem) item).getClassName()
                    : item instanceof ActivityItem ? ((ActivityItem) item).getName() : "Tip";
            ItemLocation at = item.getLocation();
            // Keeps only the text after the last '.', so "com.android.camera.CameraActivity"
            // becomes "CameraActivity". A position of 0 or more is a list place; otherwise the
            // grid column and row are used.
            names.add(name.substring(name.lastIndexOf('.') + 1) + "@" + at.page + "/"
                    + (at.position >= 0 ? "" + at.position : at.grid.col + "," + at.grid.row));
        }
        // Sorting makes the assertions independent of the order storage returns.
        Collections.sort(names);
        return names;
    }

    private static List<String> folder(Storage storage, String id) {
        // Looks up the folder by its id, then lists the items stored in it.
        return names(storage.getFolderItems(storage.getFolderItem(id)));
    }

    /**
     * Returns null if the app never wrote a sort order.
     */
    private static String sortOrder() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("apptray", 0)
                .getString("sort_order", null);
    }

    /** Installs an app widget provider of the game app; the home may bind widgets. */
    private static void installWidget(String className) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName provider = new ComponentName("com.example.game", className);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The provider is registered as a receiver for the widget update action and listed by the
        // widget manager. Binding is allowed, so the home can bind it without asking the user.
        pm.addReceiverIfNotPresent(provider);
        pm.addIntentFilterForReceiver(provider, new IntentFilter(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = provider;
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgets.addInstalledProvider(info);
        widgets.setAllowedToBindAppWidgets(true);
    }

    // The operator's files, in the settings grammar.

    private static void operatorFile(int id, String... groups) {
        // Wraps the groups in the settings root element of one file.
        OperatorResources.FILES.put(id, "<settings>" + TextUtils.join("", groups) + "</settings>");
    }

    /** A groups element, with each group written as "key=value key=value". */
    private static String groups(String type, String... groups) {
        // Each setting is split at its first '=', so "id=tools name=Tools" becomes two setting
        // elements with keys id and name. Because groups are split on spaces and nothing is
        // escaped, values cannot contain spaces, quotes or '<'.
        StringBuilder xml = new StringBuilder("<groups type=\"" + type + "\">");
        for (String group : groups) {
            xml.append("<group>");
            for (String setting : group.split(" ")) {
                int is = setting.indexOf('=');
                xml.append("<setting key=\"" + setting.substring(0, is) + "\">"
                        + setting.substring(is + 1) + "</setting>");
            }
            xml.append("</group>");
        }
        return xml.append("</groups>").toString();
    }

    // The earlier home's files (gzip XML in the files folder) and preferences.

    private static final String UUID = "6f9619ff-8b86-d011-b42d-00c04fc964ff";
    private static final String MMS = "com.android.mms";
    private static final String BROWSER = "com.android.browser";
    /**
     * These are activity entries in the old format. The name is the package plus the class suffix,
     * for example "com.android.camera.CameraActivity".
     */
    private static final String CAMERA = act("com.android.camera", ".CameraActivity");
    private static final String SETTINGS = act("com.android.settings", ".Settings");

    private static String act(String pkg, String cls) {
        return "<com.sonyericsson.home.data.ActivityInfo version=\"1\" packagename=\"" + pkg
                + "\" name=\"" + pkg + cls + "\"/>";
    }

    /** An element of the old format, holding children, or attributes when content starts " ". */
    private static String el(String tag, String content) {
        // Tags starting with "java", and all-lowercase root tags, stay as they are; the rest get
        // the old home's package prefix. Content starting with a space becomes the attributes of
        // an empty element; any other content becomes children. Tags ending in ArrayList or
        // PagedList get version 2, so el("java.util.ArrayList", x) gives <java.util.ArrayList
        // version="2">x</java.util.ArrayList>.
        String name = tag.startsWith("java") || tag.matches("[a-z]+") ? tag : "com.sonyericsson." + tag;
        return content.startsWith(" ") ? "<" + name + content + "/>" : "<" + name + " version=\""
                + (tag.matches(".*(Array|Paged)List") ? 2 : 1) + "\">" + content + "</" + name + ">";
    }

    private static String desk(int pane, int x, int y, String info) {
        // One desktop entry is a one-by-one rectangle at pane, cellx and celly, followed by the
        // item's info, wrapped in a value object.
        return el("storage.externalfactories.ValueObject", el("home.layer.desktop.DesktopItem",
                el("home.layer.desktop.DesktopRect", " pane=\"" + pane + "\" cellx=\"" + x
                        + "\" celly=\"" + y + "\" spanx=\"1\" spany=\"1\"") + info));
    }

    private static String label(String text) {
        // The old format stores labels Base64-encoded in one line, using the platform's default
        // charset bytes.
        return " label=\"" + Base64.encodeToString(text.getBytes(), Base64.NO_WRAP) + "\"";
    }

    private static void gz(String name, String xml) throws IOException {
        // This overwrites any existing file of that name, which is how the malformed test replaces
        // the desktop file.
        OutputStream out = new GZIPOutputStream(new FileOutputStream(
                new File(RuntimeEnvironment.getApplication().getFilesDir(), name)));
        out.write(xml.getBytes("UTF-8"));
        // Closing writes the gzip trailer; without it the reader would find the stream cut short.
        out.close();
    }

    private static void writeUpgradeFiles() throws IOException {
        String value = "storage.externalfactories.ValueObject";
        String entry = "storage.externalfactories.EntryObject";
        String key = "storage.externalfactories.KeyObject";
        String browser = act(BROWSER, ".BrowserActivity");
        String mms = act(MMS, ".ui.ConversationList");
        // There are three desktop entries: an activity, an info group and a URI shortcut.
        gz("desktop.xml.gz", el("desktop", el("java.util.ArrayList", desk(2, 1, 2, CAMERA)
                + desk(0, 0, 0, el("home.data.InfoGroup", " version=\"2\" uuid=\"" + UUID + "\"" + label("Games")))
                + desk(1, 3, 3, el("home.data.ShortcutInfo", " version=\"1\"" + label("Example")
                        + " intent=\"http://example.com/\"")))));
        // The stage has an empty value between Settings and the browser, which leaves position 1
        // free.
        gz("stage.xml.gz", el("stage", el("java.util.ArrayList",
                el(value, SETTINGS) + el(value, "") + el(value, browser))));
        // The app tray is a paged list holding one page of two activities.
        gz("apptray.xml.gz", el("apptray", el("util.PagedList", el("java.util.ArrayList",
                SETTINGS + act("com.android.dialer", ".DialtactsActivity")))));
        // Maps the group's uuid to the list of activities inside it.
        gz("infogroups.xml.gz", el("infogroups", el("java.util.HashMap", el(entry,
                el(key, el("java.util.UUID", " uuid=\"" + UUID + "\"")) + el(value, el("java.util.LinkedList",
                mms + act("com.android.contacts", ".activities.PeopleActivity")))))));
        gz("badges.xml.gz", el("badges", el("java.util.HashMap", el(entry,
                el(key, mms) + el(value, el("java.lang.String", " string=\"3\""))))));
        // The statistics entry gives its counts as attributes, followed by the activity they
        // belong to.
        gz("statistics.xml.gz", el("statistics", el("java.util.LinkedList", el("home.statistics.ActivityStats",
                " start_count_apptray=\"1\" start_count_desktop=\"2\"") + browser)));
        Application app = RuntimeEnvironment.getApplication();
        // These are the earlier home's preferences. The upgrade test expects them as the "alpha"
        // sort order, five panes and home pane 2.
        app.getSharedPreferences("home_apptray", 0).edit()
                .putInt("preference_apptray_sort_order", 1).commit();
        app.getSharedPreferences("desktop_preferences", 0).edit()
                .putInt("desktop_number_of_panes", 5).putInt("desktop_home_pane", 2).commit();
    }
}
