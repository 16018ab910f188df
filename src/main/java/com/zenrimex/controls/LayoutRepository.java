/*
 * Reads and writes on-screen control layouts stored as zip archives that hold a layout.xml plus
 * images under res/drawable. Each archive is first unzipped into a temporary directory obtained
 * from FileUtils. readLayoutInfo then pulls only the header (name, orientation, size, flags,
 * description, author, email), parseControls rebuilds the full list of control views, and
 * parseInputs turns nested upInputs/downInputs blocks into input objects for those controls. Saved
 * layouts sit in one folder on external storage and are listed by extension, while built-in ones
 * are read from the app's assets. saveLayout runs the reverse path: it writes the header, lets
 * each control append its own XML, then zips the temporary directory into a uniquely named file.
 */
package com.zenrimex.controls;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Xml;

import com.zenrimex.core.R;
import com.zenrimex.input.CameraInput;
import com.zenrimex.input.ConsumerInput;
import com.zenrimex.input.DelayInput;
import com.zenrimex.input.DeviceInput;
import com.zenrimex.input.EmptyInput;
import com.zenrimex.input.GamePadInput;
import com.zenrimex.input.HelperInput;
import com.zenrimex.input.KeyInput;
import com.zenrimex.input.TrackPadInput;
import com.zenrimex.util.BitmapHelper;
import com.zenrimex.util.FileUtils;
import com.zenrimex.util.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A layout repository to load / save layouts
 */
public final class LayoutRepository
{
    /**
     * Single shared repository; the constructor is private, and the methods below call back
     * through this field (for example LayoutRepository.instance.readLayoutInfo) rather than
     * creating new objects.
     */
    public static final LayoutRepository instance = new LayoutRepository();

    /**
     * Private so that instance stays the only repository object.
     */
    private LayoutRepository()
    {
    }

    /**
     * Loads the layout info of every saved layout file in the layouts directory, ordered by last-modified time
     *
     * @param context The context
     * @param isMWL   true to load "mwl" files, false to load "mlo" files
     * @return The layout summaries containing only the layout meta info (icon, name, etc.)
     */
    final public List<LayoutFileInfo> loadSavedLayouts(Context context, boolean isMWL)
    {
        // Stays empty when listFiles returns null (path not a readable directory) or an empty
        // array, or when no file passes the filter below.
        ArrayList<LayoutFileInfo> result = new ArrayList<>();
        // Same folder that saveLayout writes to, so every layout saved through this class is a
        // candidate here.
        File dir = new File(getLayoutsPath());
        File files[] = dir.listFiles();
        if (files != null && !(files.length == 0))
        {
            ArrayList<File> list = new ArrayList<>();
            for (File file : files)
            {
                String fileExtension;
                // Only regular files whose extension is exactly mwl (isMWL true) or mlo (false)
                // are kept; the comparison is case-sensitive, so a file ending in .MWL is left
                // out, and a null extension from FileUtils also excludes the file.
                if (file.isFile() && // file is file
                        ((fileExtension = FileUtils.instance.getFileExtension(file)) != null
                                && (isMWL ? fileExtension.equals("mwl") : fileExtension.equals("mlo")))) // file is layout file
                {
                    list.add(file);
                }
            }

            // LastModifiedComparator compares lastModified values with Long.compare, so the list
            // runs from the oldest file to the most recently modified one, and the result list
            // keeps that order.
            kotlin.collections.CollectionsKt.sortWith(list, LastModifiedComparator.instance);
            Iterator<File> itr = list.iterator();
            while (itr.hasNext())
            {
                File file = itr.next();
                // Each file gets its own try, so a corrupt archive or malformed layout.xml drops
                // only that entry and the loop moves on to the next file.
                try
                {
                    LayoutFileInfo layoutFileInfo = null;
                    FileInputStream inputStream = new FileInputStream(file);
                    // Passing the File itself lets the summary remember its source; loadLayoutIcon
                    // later unzips that same file again to find the icon.
                    layoutFileInfo = LayoutRepository.instance.readLayoutInfo(context, file, inputStream);
                    // A null summary means the archive's layout.xml had no layout element; such
                    // files are not listed.
                    if (layoutFileInfo != null)
                    {
                        result.add(layoutFileInfo);
                    }
                } catch (Exception e)
                {
                    // Failures are printed and otherwise ignored; the caller just receives a
                    // shorter list.
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Loads the layout info from a layout file
     *
     * @param context     The context
     * @param layoutFile  The file
     * @param inputStream The fileStream input
     * @return The layout summary containing only the layout meta info (icon, name, etc.)
     */
    public final LayoutFileInfo readLayoutInfo(Context context,
                                               File layoutFile,
                                               InputStream inputStream) throws IOException, XmlPullParserException
    {
        // Stays null unless a layout start tag is found, so an XML document without one makes the
        // method return null.
        LayoutFileInfo layoutConfig = null;
        // The archive is unzipped into the directory FileUtils hands back; a null directory is
        // reported as an IOException with no message.
        File tempDir = FileUtils.instance.createTempDirectory(context);
        if (tempDir == null) throw new IOException();

        ZipUtils.unzip(inputStream, tempDir.getAbsolutePath());
        // The archive must contain layout.xml at its root; if it doesn't, the FileInputStream
        // below throws FileNotFoundException, which the listing methods in this class catch and
        // print.
        File layoutXmlFile = new File(tempDir.getAbsolutePath() + "/layout.xml");
        FileInputStream fileInputStream = new FileInputStream(layoutXmlFile);
        XmlPullParser pullParser = Xml.newPullParser();
        pullParser.setInput(fileInputStream, "UTF-8");
        int eventType = pullParser.getEventType();
        // Event type 1 is XmlPullParser.END_DOCUMENT; the outer loop walks forward until the first
        // layout start tag and stops at the end of the document if none appears.
        while (eventType != 1)
        {
            eventType = pullParser.next();
            // Header values come from attributes on the layout start tag itself, read before any
            // child event is consumed.
            if (eventType == XmlPullParser.START_TAG && "layout".equals(pullParser.getName()))
            {
                // The version attribute goes straight into the LayoutFileInfo constructor;
                // saveLayout writes 1.1 here.
                String version = pullParser.getAttributeValue("", "version");
                layoutConfig = new LayoutFileInfo(layoutFile, version);
                // Name and orientation are passed on as found, which is null when the attribute is
                // absent.
                layoutConfig.setTitle(pullParser.getAttributeValue("", "name"));
                layoutConfig.setOrientation(pullParser.getAttributeValue("", "orientation"));
                String width = pullParser.getAttributeValue("", "width");
                // A width that parses as a float, such as "1.5", becomes scaleX 1.5; a missing or
                // non-numeric value gives 0. The text is parsed twice, once for the null test and
                // once for the value.
                layoutConfig.setScaleX((width != null) && ((kotlin.text.StringsKt.toFloatOrNull(width)) != null) ? kotlin.text.StringsKt.toFloatOrNull(width) : 0.0F);
                String height = pullParser.getAttributeValue("", "height");
                layoutConfig.setScaleY((height != null) && ((kotlin.text.StringsKt.toFloatOrNull(height)) != null) ? kotlin.text.StringsKt.toFloatOrNull(height) : 0.0F);
                // When the attribute is present, Boolean.parseBoolean decides case-insensitively,
                // so "TRUE" gives true but "1" or "yes" gives false.
                String isFullScreen = pullParser.getAttributeValue("", "isFullScreen");
                // isFullScreen defaults to true when absent, requireX360ce to false.
                layoutConfig.setFullScreen((isFullScreen != null) ? Boolean.parseBoolean(isFullScreen) : true);
                // Same parsing as isFullScreen, so requireX360ce is set only by the text true in
                // any letter case.
                String requireX360ce = pullParser.getAttributeValue("", "requireX360ce");
                layoutConfig.setX360ceRequired((requireX360ce != null) ? Boolean.parseBoolean(requireX360ce) : false);

                // The inner loop reads the layout element's children until its closing tag,
                // picking out description, author and email; every other element, control entries
                // included, is passed over.
                while (eventType != 1)
                {
                    eventType = pullParser.next();
                    if (eventType == XmlPullParser.START_TAG)
                    {
                        String tagName;
                        // Switches on the tag's hash code and then confirms each case with equals,
                        // because different names can share a hash; a null name maps to -1 and
                        // matches no case.
                        switch ((tagName = pullParser.getName()) != null ? tagName.hashCode() : -1)
                        {
                            case -1724546052:
                                if (tagName.equals("description"))
                                {
                                    // Steps onto the element's content: for <description>Fast
                                    // aim</description> that is a TEXT event; if getText yields
                                    // null, as it can when the next event is not text (an empty
                                    // element), the empty string is stored instead. eventType is
                                    // updated so the end-of-layout check below sees the event the
                                    // parser is really on.
                                    eventType = pullParser.next();
                                    String text;
                                    if ((text = pullParser.getText()) == null)
                                    {
                                        text = "";
                                    }

                                    layoutConfig.setDescription(text);
                                }
                                break;
                            case -1406328437:
                                if (tagName.equals("author"))
                                {
                                    // Same pattern as description: one step onto the content, with
                                    // null text stored as an empty string.
                                    eventType = pullParser.next();
                                    String text;
                                    if ((text = pullParser.getText()) == null)
                                    {
                                        text = "";
                                    }

                                    layoutConfig.setAuthor(text);
                                }
                                break;
                            case 96619420:
                                if (tagName.equals("email"))
                                {
                                    // Same pattern again for email; without a break the email case
                                    // simply falls off the end of the switch.
                                    eventType = pullParser.next();
                                    String text;
                                    if ((text = pullParser.getText()) == null)
                                    {
                                        text = "";
                                    }

                                    layoutConfig.setEmail(text);
                                }
                        }
                    }

                    // Leaving at </layout> means the whole layout element is scanned once and
                    // nothing after it is read.
                    if (eventType == XmlPullParser.END_TAG && "layout".equals(pullParser.getName()))
                    {
                        break;
                    }
                }
            }

            // Once a summary exists the outer loop ends, so only the first layout element in a
            // file counts.
            if (layoutConfig != null)
            {
                break;
            }
        }

        return layoutConfig;
    }

    /**
     * Loads the layout icon
     *
     * @param context    The context
     * @param layoutInfo The layout summary from readLayoutInfo
     */
    public final Bitmap loadLayoutIcon(Context context, LayoutFileInfo layoutInfo) throws IOException
    {
        // The icon is looked for in the directory FileUtils returns; null there is turned into an
        // IOException before anything is unzipped.
        File tempDir = FileUtils.instance.createTempDirectory(context);
        if (tempDir == null) throw new IOException();

        Bitmap result = null;
        File layoutFile = layoutInfo.getFile();
        // A saved layout carries its File, while a built-in one from loadBuiltInLayouts or
        // loadBuiltInWidgets carries an asset name instead; each source that is present is
        // unzipped into the same directory, the file first and the asset second.
        if (layoutFile != null)
        {
            ZipUtils.unzip(layoutFile.getAbsolutePath(), tempDir.getAbsolutePath());
        }

        String assetName;
        // An asset name that is null or empty means the layout did not come from the assets, so
        // nothing is opened there.
        if ((assetName = layoutInfo.getAssetName()) != null &&
                (!(assetName.length() == 0)))
        {
            // Reopens the archive from the app's assets under the path the built-in loaders
            // recorded, and unzips it into the temp directory.
            InputStream inputStream = context.getAssets().open(assetName);
            ZipUtils.unzip(inputStream, tempDir.getAbsolutePath());
        }

        // The icon is expected at res/drawable/icon.png; saveLayout writes its thumbnail through
        // saveDrawable with base name icon and extension png. When that file is absent the method
        // returns null, and BitmapFactory.decodeFile also gives null for a file it cannot decode.
        File iconFile = new File(tempDir.getAbsolutePath() + "/res/drawable/icon.png");
        return iconFile.exists() ? BitmapFactory.decodeFile(iconFile.getAbsolutePath()) : result;
    }

    /**
     * Returns the path to the layout file directory
     */
    public final String getLayoutsPath()
    {
        // Built from the external storage root, so the full path depends on the device. The
        // trailing slash lets callers append a file name directly, as saveLayout does with
        // layoutsPath + fileName. The folder is created on each call if it does not exist.
        File sdPath = Environment.getExternalStorageDirectory();
        String path = sdPath.getAbsolutePath() + "/Zenrimex/layouts/";
        FileUtils.instance.createDirectoryIfMissing(path);
        return path;
    }

    /**
     * Loads the layouts built into this app
     *
     * @param context The context
     */
    public final List<LayoutFileInfo> loadBuiltInLayouts(Context context)
    {
        // Entries appear in the order AssetManager.list returns them.
        ArrayList output = new ArrayList();
        AssetManager assetManager = context.getAssets();

        // One try surrounds the whole loop: if any asset fails to open or parse, the exception is
        // printed and the entries read so far are returned, while later assets are not read.
        try
        {
            String[] names = assetManager.list("layouts");
            // A null listing leaves the result empty.
            if (names != null)
            {
                int length = names.length;

                for (int i = 0; i < length; ++i)
                {
                    String name = names[i];
                    // AssetManager.list returns bare names, so the folder is prefixed to get a
                    // path that open accepts; an entry fps.mlo becomes layouts/fps.mlo.
                    name = "layouts" + '/' + name;
                    InputStream inputStream = assetManager.open(name);
                    // No File is passed because the data comes from assets; the asset path is
                    // recorded right after so that loadLayoutIcon can reopen it.
                    LayoutFileInfo info = LayoutRepository.instance.readLayoutInfo(context, null, inputStream);
                    if (info != null)
                    {
                        // Built-in summaries have no File, so this asset path is the only way
                        // loadLayoutIcon can find their icon later.
                        info.setAssetName(name);
                        output.add(info);
                    }
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return output;
    }

    /**
     * Loads the widgets built into this app
     *
     * @param context The context
     */
    public final List<LayoutFileInfo> loadBuiltInWidgets(Context context)
    {
        ArrayList output = new ArrayList();
        AssetManager assetManager = context.getAssets();

        try
        {
            // Same flow as loadBuiltInLayouts but over the widgets/en asset folder, so each
            // summary's asset name starts with widgets/en/ and a single failing entry likewise
            // ends the listing.
            String[] names = assetManager.list("widgets/en");
            if (names != null)
            {
                int length = names.length;

                for (int i = 0; i < length; ++i)
                {
                    String name = names[i];
                    name = "widgets/en" + '/' + name;
                    InputStream inputStream = assetManager.open(name);
                    LayoutFileInfo info = LayoutRepository.instance.readLayoutInfo(context, null, inputStream);
                    if (info != null)
                    {
                        info.setAssetName(name);
                        output.add(info);
                    }
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return output;
    }

    /**
     * Saves the layout to the layout directory
     *
     * @param context       The context
     * @param isMWL         true to save as "mwl", false to save as "mlo"
     * @param controlList   List of controls to save
     * @param orientation   Orientation of layout
     * @param name          Name of layout
     * @param thumbnailBmp  Icon for layout
     * @param author        Author of layout
     * @param description   Description of layout
     * @param email         Author's email
     * @param scaleX        Layout width
     * @param scaleY        Layout height
     * @param isFullScreen  "true" or "false"
     * @param requireX360ce "true" or "false"
     */
    public final void saveLayout(Context context,
                                 boolean isMWL,
                                 List<? extends ControlView> controlList,
                                 String orientation,
                                 String name,
                                 Bitmap thumbnailBmp,
                                 String author,
                                 String description,
                                 String email,
                                 float scaleX,
                                 float scaleY,
                                 String isFullScreen,
                                 String requireX360ce) throws IOException
    {
        // All parts of the archive are assembled in this directory first; a null result becomes an
        // IOException before anything is written.
        File tempDir = FileUtils.instance.createTempDirectory(context);
        if (tempDir == null)
        {
            throw new IOException();
        }

        // The thumbnail is written before layout.xml under base name icon in res/drawable, the
        // location loadLayoutIcon reads; a null bitmap skips this step.
        if (thumbnailBmp != null)
        {
            LayoutRepository.instance.saveDrawable(tempDir, "icon", thumbnailBmp);
        }

        // layout.xml is written in the temp directory next to res/drawable, where both readers
        // expect to find it after unzipping.
        FileWriter fileWriter = new FileWriter(tempDir.getAbsolutePath() + "/layout.xml");
        XmlSerializer xmlSerializer = Xml.newSerializer();
        xmlSerializer.setOutput(fileWriter);
        // Declares UTF-8 and standalone; readLayoutInfo and parseControls open layout.xml as
        // UTF-8, so the two sides must keep the same encoding.
        xmlSerializer.startDocument("UTF-8", Boolean.valueOf(true));
        xmlSerializer.startTag("", "layout");
        // These header attributes are exactly the ones readLayoutInfo reads back: version, name,
        // orientation, isFullScreen, requireX360ce, width and height.
        xmlSerializer.attribute("", "version", "1.1");
        xmlSerializer.attribute("", "name", name);
        xmlSerializer.attribute("", "orientation", orientation);
        // The flag strings are written as given; on reading, only the text true in any case turns
        // them on.
        xmlSerializer.attribute("", "isFullScreen", isFullScreen);
        xmlSerializer.attribute("", "requireX360ce", requireX360ce);
        // Float.toString keeps the value parseable by readLayoutInfo's toFloatOrNull: 1.5f is
        // written as "1.5" and read back as scaleX 1.5.
        xmlSerializer.attribute("", "width", (Float.toString(scaleX)));
        xmlSerializer.attribute("", "height", (Float.toString(scaleY)));
        // description, author and email are child elements whose text readLayoutInfo stores; an
        // empty element reads back as an empty string.
        xmlSerializer.startTag("", "description");
        xmlSerializer.text(description);
        xmlSerializer.endTag("", "description");
        xmlSerializer.startTag("", "author");
        xmlSerializer.text(author);
        xmlSerializer.endTag("", "author");
        xmlSerializer.startTag("", "email");
        xmlSerializer.text(email);
        xmlSerializer.endTag("", "email");
        // Each control writes its own XML inside the open layout element and is handed tempDir,
        // the directory that gets zipped; the list order becomes the element order that
        // parseControls later reproduces.
        Iterator itr = controlList.iterator();

        while (itr.hasNext())
        {
            ControlView control = (ControlView) itr.next();
            control.saveConfig(tempDir, xmlSerializer);
        }

        // The closing tag and endDocument must come before zipping so that layout.xml is complete
        // on disk; endDocument finishes the document and flushes the serializer's output.
        xmlSerializer.endTag("", "layout");
        xmlSerializer.endDocument();
        String layoutsPath = getLayoutsPath();
        FileUtils fileUtils;
        String ext;
        // The extension must match the filter in loadSavedLayouts, otherwise the saved file is not
        // listed for the same isMWL value.
        if (isMWL)
        {
            fileUtils = FileUtils.instance;
            ext = "mwl";
        } else
        {
            fileUtils = FileUtils.instance;
            ext = "mlo";
        }

        // FileUtils is asked for a file name in layoutsPath based on the layout name and
        // extension; since layoutsPath ends with a slash, plain concatenation gives the archive's
        // full path.
        String fileName = fileUtils.getUniqueFileName(layoutsPath, name, ext);
        ZipUtils.zipDirectory(tempDir.getAbsolutePath(), layoutsPath + fileName);
    }

    /**
     * Writes bmp to a file with extension png under path/res/drawable/, creating that folder if
     * needed, and returns only the file name without the folder. That relative name is the form
     * decodeDrawable resolves when a control element names an icon.
     */
    public final String saveDrawable(File path, String nameWithoutSuffix, Bitmap bmp)
    {
        String drawableDir = path.getAbsolutePath() + "/res/drawable/";
        FileUtils.instance.createDirectoryIfMissing(drawableDir);
        // FileUtils picks a name within drawableDir from nameWithoutSuffix and png.
        String fileName = FileUtils.instance.getUniqueFileName(drawableDir, nameWithoutSuffix, "png");
        File file = new File(drawableDir + fileName);
        BitmapHelper.instance.saveBitmap(bmp, file);
        return fileName;
    }

    /**
     * Same folder and same creation step as getLayoutsPath, returned as a File rather than a
     * string.
     */
    public final File getLayoutsDirectory()
    {
        File sdPath = Environment.getExternalStorageDirectory();
        String path = sdPath.getAbsolutePath() + "/Zenrimex/layouts/";
        FileUtils.instance.createDirectoryIfMissing(path);
        return new File(path);
    }

    /**
     * Writes bmp to dir/name exactly as given; unlike saveDrawable, no drawable subfolder, unique
     * naming or extension is added.
     */
    public final File saveBitmap(File dir, String name, Bitmap bmp)
    {
        File file = new File(dir + "/" + name);
        BitmapHelper.instance.saveBitmap(bmp, file);
        return file;
    }

    /**
     * Reads one upInputs or downInputs block. It expects the parser on that block's start tag and
     * returns once the end tag named endTag, or the end of the document, is reached, leaving the
     * parser on that end tag so the calling control loop can carry on. Each recognised child
     * element becomes one input object, added in document order; unrecognised children are stepped
     * over.
     */
    private final List<DeviceInput> parseInputs(int eventType, XmlPullParser pullParser, String endTag) throws IOException, XmlPullParserException
    {
        ArrayList<DeviceInput> inputs = new ArrayList<>();
        do
        {
            // Event type 1 is END_DOCUMENT; a truncated block ends the loop and returns what was
            // collected so far.
            if (eventType == 1)
            {
                break;
            }

            // Advances first, so the container's own start tag, the event parseInputs was called
            // on, is never dispatched as a child.
            eventType = pullParser.next();
            Integer integer;
            if (eventType == XmlPullParser.START_TAG)
            {
                // Each case consumes its element through its own end tag, so nested field elements
                // such as value never reach this switch.
                switch (pullParser.getName())
                {
                    // An empty input carries no data; the loop below only skips forward to its end
                    // tag.
                    case "emptyInput":
                        inputs.add(new EmptyInput());
                        while (eventType != 1)
                        {
                            eventType = pullParser.next();
                            if (eventType == XmlPullParser.END_TAG && "emptyInput".equals(pullParser.getName()))
                            {
                                break;
                            }
                        }
                        break;
                    // A delay is added only when a text event occurs inside the element, so
                    // <delayInput>250</delayInput> adds DelayInput(250) while an empty element
                    // adds nothing. Text that is not an integer makes Integer.valueOf throw
                    // NumberFormatException, which ends the whole parse.
                    case "delayInput":
                        while (eventType != 1)
                        {
                            eventType = pullParser.next();
                            // only the text node carries the delay value
                            if (eventType == XmlPullParser.TEXT)
                            {
                                inputs.add(new DelayInput(Integer.valueOf(pullParser.getText()).intValue()));
                            }

                            if (eventType == XmlPullParser.END_TAG && "delayInput".equals(pullParser.getName()))
                            {
                                break;
                            }
                        }
                        break;
                    // The input is added before its fields are read, so a helperDeviceInput with
                    // no value child still appears in the list with its default value.
                    case "helperDeviceInput":
                        HelperInput helperInput = new HelperInput();
                        inputs.add(helperInput);
                        while (eventType != 1)
                        {
                            eventType = pullParser.next();
                            if (eventType == XmlPullParser.START_TAG)
                            {
                                if ("value".equals(pullParser.getName()))
                                {
                                    // Moves onto the text of <value>; text such as 4 is parsed and
                                    // set, while missing or non-integer text throws
                                    // NumberFormatException out of the caller.
                                    eventType = pullParser.next();
                                    integer = Integer.valueOf(pullParser.getText());
                                    helperInput.setValue(integer.intValue());
                                }
                            }

                            if (eventType == XmlPullParser.END_TAG)
                            {
                                if ("helperDeviceInput".equals(pullParser.getName()))
                                {
                                    break;
                                }
                            }
                        }
                        break;
                    // Same pattern with two optional children, action and value, each holding
                    // integer text.
                    case "keyboardInput":
                        KeyInput keyInput = new KeyInput();
                        inputs.add(keyInput);
                        while (eventType != 1)
                        {
                            eventType = pullParser.next();
                            if (eventType == XmlPullParser.START_TAG)
                            {
                                if ("action".equals(pullParser.getName()))
                                {
                                    eventType = pullParser.next();
                                    integer = Integer.valueOf(pullParser.getText());
                                    keyInput.setAction(integer.intValue());
                                } else if ("value".equals(pullParser.getName()))
                                {
                                    eventType = pullParser.next();
                                    integer = Integer.valueOf(pullParser.getText());
                                    keyInput.setValue(integer.intValue());
                                }
                            }

                            if (eventType == XmlPullParser.END_TAG)
                            {
                                if ("keyboardInput".equals(pullParser.getName()))
                                {
                                    break;
                                }
                            }
                        }
                        break;
                    // Track pad, game pad and camera inputs share one form: integer action,
                    // keyType and value children, each optional and in any order.
                    case "trackPadInput":
                        TrackPadInput trackPadInput = new TrackPadInput();
                        inputs.add(trackPadInput);
                        while (eventType != 1)
                        {
                            eventType = pullParser.next();
                            if (eventType == XmlPullParser.START_TAG)
                            {
                                // Each case steps onto the text and parses it as an integer;
                                // <keyType>2</keyType> sets keyType 2.
                                switch (pullParser.getName())
                                {
                                    case "action":
                                        eventType = pullParser.next();
                                        integer = Integer.valueOf(pullParser.getText());
                                        trackPadInput.setAction(integer.intValue());
                                        break;
                                    case "keyType":
                                        eventType = pullParser.next();
                                        integer = Integer.valueOf(pullParser.getText());
                                        trackPadInput.setKeyType(integer.intValue());
                                        break;
                                    case "value":
                                        eventType = pullParser.next();
                                        integer = Integer.valueOf(pullParser.getText());
                                        trackPadInput.setValue(integer.intValue());
                                }
                            }

                            if (eventType == XmlPullParser.END_TAG)
                            {
                                if ("trackPadInput".equals(pullParser.getName()))
                                {
                                    break;
                                }
                            }
                        }
                        break;
                    // Consumer inputs use value0 and value1 instead of a single value.
                    case "consumerDeviceInput":
                        ConsumerInput consumerInput = new ConsumerInput();
                        inputs.add(consumerInput);
                        while (eventType != 1)
                        {
                            eventType = pullParser.next();
                            if (eventType == XmlPullParser.START_TAG)
                            {
                                if ("value0".equals(pullParser.getName()))
                                {
                                    eventType = pullParser.next();
                                    integer = Integer.valueOf(pullParser.getText());
                                    consumerInput.setValue0(integer.intValue());
                                } else if ("value1".equals(pullParser.getName()))
                                {
                                    eventType = pullParser.next();
                                    integer = Integer.valueOf(pullParser.getText());
                                    consumerInput.setValue1(integer.intValue());
                                }
                            }

                            if (eventType == XmlPullParser.END_TAG)
                            {
                                if ("consumerDeviceInput".equals(pullParser.getName()))
                                {
                                    break;
                                }
                            }
                        }
                        break;
                    case "gamePadInput":
                        GamePadInput gamePadInput = new GamePadInput();
                        inputs.add(gamePadInput);
                        while (eventType != 1)
                        {
                            eventType = pullParser.next();
                            if (eventType == XmlPullParser.START_TAG)
                            {
                                switch (pullParser.getName())
                                {
                                    case "action":
                                        eventType = pullParser.next();
                                        integer = Integer.valueOf(pullParser.getText());
                                        gamePadInput.setAction(integer.intValue());
                                        break;
                                    case "keyType":
                                        eventType = pullParser.next();
                                        integer = Integer.valueOf(pullParser.getText());
                                        gamePadInput.setKeyType(integer.intValue());
                                        break;
                                    case "value":
                                        eventType = pullParser.next();
                                        integer = Integer.valueOf(pullParser.getText());
                                        gamePadInput.setValue(integer.intValue());
                                }
                            }

                            if (eventType == XmlPullParser.END_TAG)
                            {
                                if ("gamePadInput".equals(pullParser.getName()))
                                {
                                    break;
                                }
                            }
                        }
                        break;
                    case "cameraInput":
                        CameraInput cameraInput = new CameraInput();
                        inputs.add(cameraInput);
                        while (eventType != 1)
                        {
                            eventType = pullParser.next();
                            if (eventType == XmlPullParser.START_TAG)
                            {
                                switch (pullParser.getName())
                                {
                                    case "action":
                                        eventType = pullParser.next();
                                        integer = Integer.valueOf(pullParser.getText());
                                        cameraInput.setAction(integer.intValue());
                                        break;
                                    case "keyType":
                                        eventType = pullParser.next();
                                        integer = Integer.valueOf(pullParser.getText());
                                        cameraInput.setKeyType(integer.intValue());
                                        break;
                                    case "value":
                                        eventType = pullParser.next();
                                        integer = Integer.valueOf(pullParser.getText());
                                        cameraInput.setValue(integer.intValue());
                                }
                            }

                            if (eventType == XmlPullParser.END_TAG)
                            {
                                if ("cameraInput".equals(pullParser.getName()))
                                {
                                    break;
                                }
                            }
                        }
                }
            }

            // Checked after every child so the block ends at the first end tag named endTag; the
            // child loops stop on their own end tags, whose names differ from upInputs and
            // downInputs, so they never trigger this.
            if (eventType == XmlPullParser.END_TAG)
            {
                if (endTag.equals(pullParser.getName()))
                {
                    break;
                }
            }
        } while (true);

        // Empty when the block holds no recognised children, as for <upInputs/>, where the first
        // next lands straight on the end tag.
        return inputs;
    }

    /**
     * Unzips a layout archive, then walks layout.xml once from start to end. For every recognised
     * control element it creates the matching view, adds it to the result at once, fills it from
     * the element's attributes and children, and resumes the outer walk after the control's end
     * tag. The result keeps document order, which is the order saveLayout wrote the controls in.
     * The archive must hold layout.xml; images named by controls are read from res/drawable in the
     * same extracted directory.
     */
    public final List<ControlView> parseControls(Context context, InputStream zipInputStream) throws IOException, XmlPullParserException
    {
        List<ControlView> output = new ArrayList<>();
        File tempDir = FileUtils.instance.createTempDirectory(context);
        if (tempDir == null)
        {
            throw new IOException();
        }

        // The extracted files must stay in place until parsing ends, because downIcon and
        // visualIcon entries load their images from this directory while controls are being built.
        ZipUtils.unzip(zipInputStream, tempDir.getAbsolutePath());
        File layoutFile = new File(tempDir.getAbsolutePath() + "/layout.xml");
        FileInputStream inputStream = new FileInputStream(layoutFile);
        XmlPullParser pullParser = Xml.newPullParser();
        pullParser.setInput(inputStream, "UTF-8");
        int eventType = pullParser.getEventType();

        // Event type 1 is END_DOCUMENT; header elements such as layout, description and author
        // fall to the default branch and are skipped.
        while (eventType != 1)
        {
            eventType = pullParser.next();
            if (eventType == XmlPullParser.START_TAG)
            {
                String tagName = pullParser.getName();
                if (tagName == null)
                {
                    continue;
                }

                switch (tagName)
                {
                    // Buttons start with the keyboard_btn background; icon, text and inputs from
                    // the XML are applied on top.
                    case "button":
                    {
                        ButtonControl control = new ButtonControl(context);
                        control.setBackgroundResource(R.drawable.keyboard_btn);
                        output.add(control);

                        // Reads the button's children until </button>; child elements not listed
                        // in the switch are ignored.
                        while (eventType != 1)
                        {
                            eventType = pullParser.next();
                            if (eventType == XmlPullParser.START_TAG)
                            {
                                switch (pullParser.getName())
                                {
                                    // Numeric text such as 500 sets the duration to 500; text that
                                    // doesn't parse as a long stores -1.
                                    case "holdTriggerDuration":
                                    {
                                        eventType = pullParser.next();
                                        String text = pullParser.getText();
                                        Long durationLong = kotlin.text.StringsKt.toLongOrNull(text);
                                        control.setHoldTriggerDuration(durationLong != null ? durationLong.longValue() : -1L);
                                        break;
                                    }
                                    // The script text is stored as is, then logged at error level
                                    // under tag ds.
                                    case "script":
                                    {
                                        eventType = pullParser.next();
                                        String script = pullParser.getText();
                                        control.setScript(script);
                                        Log.e("ds", "parse script " + control.getScript());
                                        break;
                                    }
                                    case "name":
                                    {
                                        eventType = pullParser.next();
                                        control.setText(pullParser.getText());
                                        break;
                                    }
                                    // shape carries its geometry as attributes on the start tag,
                                    // so no next call is made; left, top, width and height go to
                                    // mx, my, mWidth and mHeight, and a value that doesn't parse
                                    // as a float gives 0.
                                    case "shape":
                                    {
                                        String mx = pullParser.getAttributeValue("", "left");
                                        Float widthFloat = kotlin.text.StringsKt.toFloatOrNull(mx);
                                        control.setMx(widthFloat != null ? widthFloat.floatValue() : 0.0F);

                                        String my = pullParser.getAttributeValue("", "top");
                                        widthFloat = kotlin.text.StringsKt.toFloatOrNull(my);
                                        control.setMy(widthFloat != null ? widthFloat.floatValue() : 0.0F);

                                        String mWidth = pullParser.getAttributeValue("", "width");
                                        widthFloat = kotlin.text.StringsKt.toFloatOrNull(mWidth);
                                        control.setMWidth(widthFloat != null ? widthFloat.floatValue() : 0.0F);

                                        String mHeight = pullParser.getAttributeValue("", "height");
                                        widthFloat = kotlin.text.StringsKt.toFloatOrNull(mHeight);
                                        control.setMHeight(widthFloat != null ? widthFloat.floatValue() : 0.0F);
                                        break;
                                    }
                                    // Only the exact text true sets the flag; any other text
                                    // leaves the control's existing setting unchanged rather than
                                    // clearing it.
                                    case "needConfirm":
                                    {
                                        eventType = pullParser.next();
                                        if ("true".equals(pullParser.getText()))
                                        {
                                            control.setNeedConfirm(true);
                                        }
                                        break;
                                    }
                                    // parseInputs consumes the whole block and leaves the parser
                                    // on </upInputs>; that end tag is not </button>, so this loop
                                    // continues with the next sibling.
                                    case "upInputs":
                                        control.setUpInputs(parseInputs(eventType, pullParser, "upInputs"));
                                        break;
                                    case "downInputs":
                                        control.setDownInputs(parseInputs(eventType, pullParser, "downInputs"));
                                        break;
                                    // The text is a drawable file name relative to res/drawable in
                                    // the extracted archive; if decodeDrawable returns null
                                    // (missing, undecodable, or resolving outside that folder) the
                                    // button keeps its current icon.
                                    case "downIcon":
                                    {
                                        eventType = pullParser.next();
                                        String text = pullParser.getText();
                                        if (text != null)
                                        {
                                            Log.e("ds", "downIcon, " + text);
                                            Bitmap icon = this.decodeDrawable(tempDir, text);
                                            if (icon != null)
                                            {
                                                control.setIcon(icon);
                                            }
                                        }
                                        break;
                                    }
                                }
                            }

                            if (eventType == XmlPullParser.END_TAG && "button".equals(pullParser.getName()))
                            {
                                break;
                            }
                        }
                        break;
                    }
                    case "joystick":
                    {
                        // The joystick gets its base and head images before its element is read.
                        JoystickControl joy = new JoystickControl(context);
                        output.add(joy);
                        joy.setBackViewRes(R.drawable.joystick_bottom);
                        joy.setBallViewRes(R.drawable.joystick_head_down);

                        // The type attribute sits on the joystick tag itself and must be read
                        // before the first next call; when absent it becomes axis.
                        String joyType = pullParser.getAttributeValue("", "type");
                        if (joyType == null)
                        {
                            joyType = "axis";
                        }
                        joy.setInputType(joyType);

                        while (eventType != 1)
                        {
                            eventType = pullParser.next();
                            if (eventType == XmlPullParser.START_TAG)
                            {
                                switch (pullParser.getName())
                                {
                                    case "shape":
                                    {
                                        String mx = pullParser.getAttributeValue("", "left");
                                        Float widthFloat = kotlin.text.StringsKt.toFloatOrNull(mx);
                                        joy.setMx(widthFloat != null ? widthFloat.floatValue() : 0.0F);

                                        String my = pullParser.getAttributeValue("", "top");
                                        widthFloat = kotlin.text.StringsKt.toFloatOrNull(my);
                                        joy.setMy(widthFloat != null ? widthFloat.floatValue() : 0.0F);

                                        String mWidth = pullParser.getAttributeValue("", "width");
                                        widthFloat = kotlin.text.StringsKt.toFloatOrNull(mWidth);
                                        joy.setMWidth(widthFloat != null ? widthFloat.floatValue() : 0.0F);

                                        String mHeight = pullParser.getAttributeValue("", "height");
                                        widthFloat = kotlin.text.StringsKt.toFloatOrNull(mHeight);
                                        joy.setMHeight(widthFloat != null ? widthFloat.floatValue() : 0.0F);
                                        break;
                                    }
                                    // Integer axis type from the type attribute; text that doesn't
                                    // parse as an integer gives 0.
                                    case "xAxis":
                                    {
                                        String type = pullParser.getAttributeValue("", "type");
                                        Integer xType = kotlin.text.StringsKt.toIntOrNull(type);
                                        joy.setXAxisType(xType != null ? xType.intValue() : 0);
                                        break;
                                    }
                                    case "yAxis":
                                    {
                                        String type = pullParser.getAttributeValue("", "type");
                                        Integer yType = kotlin.text.StringsKt.toIntOrNull(type);
                                        joy.setYAxisType(yType != null ? yType.intValue() : 0);
                                        break;
                                    }
                                    // Joystick input lists go through setUpInputList and
                                    // setDownInputList, but parsing is the same parseInputs call
                                    // as for buttons.
                                    case "upInputs":
                                        joy.setUpInputList(parseInputs(eventType, pullParser, "upInputs"));
                                        break;
                                    case "downInputs":
                                        joy.setDownInputList(parseInputs(eventType, pullParser, "downInputs"));
                                        break;
                                }
                            }

                            if (eventType == XmlPullParser.END_TAG && "joystick".equals(pullParser.getName()))
                            {
                                break;
                            }
                        }
                        break;
                    }
                    case "sensor":
                    {
                        // A sensor toggle gets on and off images rendered from the toggle
                        // drawables at 100 by 100 pixels before its settings are read.
                        SensorControl sensorControl = new SensorControl(context);
                        output.add(sensorControl);
                        sensorControl.setOnImage(BitmapHelper.instance.drawableToBitmap(ContextCompat.getDrawable(context, R.drawable.toggle_check), 100, 100));
                        sensorControl.setOffImage(BitmapHelper.instance.drawableToBitmap(ContextCompat.getDrawable(context, R.drawable.toggle_uncheck), 100, 100));

                        while (eventType != 1)
                        {
                            eventType = pullParser.next();
                            if (eventType == XmlPullParser.START_TAG)
                            {
                                switch (pullParser.getName())
                                {
                                    case "visualIcon":
                                    {
                                        eventType = pullParser.next();
                                        String text = pullParser.getText();
                                        if (text != null)
                                        {
                                            Log.e("ds", "visualIcon, " + text);
                                            // Same drawable lookup as a button's downIcon; a null
                                            // result keeps the sensor's current icon.
                                            Bitmap icon = this.decodeDrawable(tempDir, text);
                                            if (icon != null)
                                            {
                                                sensorControl.setIcon(icon);
                                            }
                                        }
                                        break;
                                    }
                                    case "name":
                                    {
                                        eventType = pullParser.next();
                                        sensorControl.setName(pullParser.getText());
                                        break;
                                    }
                                    case "shape":
                                    {
                                        String mx = pullParser.getAttributeValue("", "left");
                                        Float widthFloat = kotlin.text.StringsKt.toFloatOrNull(mx);
                                        sensorControl.setMx(widthFloat != null ? widthFloat.floatValue() : 0.0F);

                                        String my = pullParser.getAttributeValue("", "top");
                                        widthFloat = kotlin.text.StringsKt.toFloatOrNull(my);
                                        sensorControl.setMy(widthFloat != null ? widthFloat.floatValue() : 0.0F);

                                        String mWidth = pullParser.getAttributeValue("", "width");
                                        widthFloat = kotlin.text.StringsKt.toFloatOrNull(mWidth);
                                        sensorControl.setMWidth(widthFloat != null ? widthFloat.floatValue() : 0.0F);

                                        String mHeight = pullParser.getAttributeValue("", "height");
                                        widthFloat = kotlin.text.StringsKt.toFloatOrNull(mHeight);
                                        sensorControl.setMHeight(widthFloat != null ? widthFloat.floatValue() : 0.0F);
                                        break;
                                    }
                                    // Each axis element carries type, minRatio and maxRatio
                                    // attributes; type falls back to 0 and both ratios to 0 when
                                    // they don't parse. <xAxis type="2" minRatio="0.2"
                                    // maxRatio="0.8"/> sets x type 2 with ratios 0.2 and 0.8.
                                    case "xAxis":
                                    {
                                        String type = pullParser.getAttributeValue("", "type");
                                        Integer axisType = kotlin.text.StringsKt.toIntOrNull(type);
                                        sensorControl.setXAxisType(axisType != null ? axisType.intValue() : 0);

                                        String minRatioString = pullParser.getAttributeValue("", "minRatio");
                                        Float xFloat = kotlin.text.StringsKt.toFloatOrNull(minRatioString);
                                        sensorControl.setXMinRatio(xFloat != null ? xFloat.floatValue() : 0.0F);

                                        String maxRatioString = pullParser.getAttributeValue("", "maxRatio");
                                        xFloat = kotlin.text.StringsKt.toFloatOrNull(maxRatioString);
                                        sensorControl.setXMaxRatio(xFloat != null ? xFloat.floatValue() : 0.0F);
                                        break;
                                    }
                                    case "yAxis":
                                    {
                                        String type = pullParser.getAttributeValue("", "type");
                                        Integer axisType = kotlin.text.StringsKt.toIntOrNull(type);
                                        sensorControl.setYAxisType(axisType != null ? axisType.intValue() : 0);

                                        String minRatioString = pullParser.getAttributeValue("", "minRatio");
                                        Float yFloat = kotlin.text.StringsKt.toFloatOrNull(minRatioString);
                                        sensorControl.setYMinRatio(yFloat != null ? yFloat.floatValue() : 0.0F);

                                        String maxRatioString = pullParser.getAttributeValue("", "maxRatio");
                                        yFloat = kotlin.text.StringsKt.toFloatOrNull(maxRatioString);
                                        sensorControl.setYMaxRatio(yFloat != null ? yFloat.floatValue() : 0.0F);
                                        break;
                                    }
                                    case "zAxis":
                                    {
                                        String type = pullParser.getAttributeValue("", "type");
                                        Integer axisType = kotlin.text.StringsKt.toIntOrNull(type);
                                        sensorControl.setZAxisType(axisType != null ? axisType.intValue() : 0);

                                        String minRatioString = pullParser.getAttributeValue("", "minRatio");
                                        Float zFloat = kotlin.text.StringsKt.toFloatOrNull(minRatioString);
                                        sensorControl.setZMinRatio(zFloat != null ? zFloat.floatValue() : 0.0F);

                                        String maxRatioString = pullParser.getAttributeValue("", "maxRatio");
                                        zFloat = kotlin.text.StringsKt.toFloatOrNull(maxRatioString);
                                        sensorControl.setZMaxRatio(zFloat != null ? zFloat.floatValue() : 0.0F);
                                        break;
                                    }
                                    // Anything other than the text 0 enables the sensor, including
                                    // 1, true and null text.
                                    case "isInitialEnable":
                                    {
                                        eventType = pullParser.next();
                                        sensorControl.setInitialEnable(!"0".equals(pullParser.getText()));
                                        break;
                                    }
                                    // Integer.valueOf needs integer text; anything else throws
                                    // NumberFormatException and aborts the whole parse.
                                    case "sensorType":
                                    {
                                        eventType = pullParser.next();
                                        Integer sensorType = Integer.valueOf(pullParser.getText());
                                        sensorControl.setSensorType(sensorType);
                                        break;
                                    }
                                }
                            }

                            // updateBackground runs once, when </sensor> is reached, so it sees
                            // every setting read from the element.
                            if (eventType == XmlPullParser.END_TAG && "sensor".equals(pullParser.getName()))
                            {
                                sensorControl.updateBackground();
                                break;
                            }
                        }
                        break;
                    }
                    case "slider":
                    {
                        // The slider gets its bar and thumb drawables before its settings are
                        // read.
                        SensorSlider slider = new SensorSlider(context);
                        output.add(slider);
                        slider.setBarImage(R.drawable.slider_bar);
                        slider.setThumbImage(R.drawable.slider_thumb);

                        while (eventType != 1)
                        {
                            eventType = pullParser.next();
                            if (eventType == XmlPullParser.START_TAG)
                            {
                                switch (pullParser.getName())
                                {
                                    case "isAutoReset":
                                    {
                                        eventType = pullParser.next();
                                        // Same rule as isInitialEnable: only the text 0 turns
                                        // auto-reset off.
                                        slider.setAutoReset(!"0".equals(pullParser.getText()));
                                        break;
                                    }
                                    // The axis type is parsed with Integer.valueOf, so a missing
                                    // or non-integer type throws NumberFormatException instead of
                                    // falling back to a default.
                                    case "axis":
                                    {
                                        Integer axisType = Integer.valueOf(pullParser.getAttributeValue("", "type"));
                                        slider.setAxisType(axisType);
                                        break;
                                    }
                                    // The slider's shape is given by its centre, bar size, thumb
                                    // size and rotation rather than left, top, width and height;
                                    // each value that doesn't parse becomes 0.
                                    case "shape":
                                    {
                                        String centerX = pullParser.getAttributeValue("", "centerX");
                                        Float xFloat = kotlin.text.StringsKt.toFloatOrNull(centerX);
                                        slider.setCenterX(xFloat != null ? xFloat.floatValue() : 0.0F);

                                        String centerY = pullParser.getAttributeValue("", "centerY");
                                        Float yFloat = kotlin.text.StringsKt.toFloatOrNull(centerY);
                                        slider.setCenterY(yFloat != null ? yFloat.floatValue() : 0.0F);

                                        String barWidth = pullParser.getAttributeValue("", "barWidth");
                                        Float widthFloat = kotlin.text.StringsKt.toFloatOrNull(barWidth);
                                        slider.setBarWidth(widthFloat != null ? widthFloat.floatValue() : 0.0F);

                                        String barHeight = pullParser.getAttributeValue("", "barHeight");
                                        widthFloat = kotlin.text.StringsKt.toFloatOrNull(barHeight);
                                        slider.setBarHeight(widthFloat != null ? widthFloat.floatValue() : 0.0F);

                                        String thumbWidth = pullParser.getAttributeValue("", "thumbWidth");
                                        widthFloat = kotlin.text.StringsKt.toFloatOrNull(thumbWidth);
                                        slider.setThumbWidth(widthFloat != null ? widthFloat.floatValue() : 0.0F);

                                        String thumbHeight = pullParser.getAttributeValue("", "thumbHeight");
                                        widthFloat = kotlin.text.StringsKt.toFloatOrNull(thumbHeight);
                                        slider.setThumbHeight(widthFloat != null ? widthFloat.floatValue() : 0.0F);

                                        String rotation = pullParser.getAttributeValue("", "sliderRotation");
                                        widthFloat = kotlin.text.StringsKt.toFloatOrNull(rotation);
                                        slider.setSliderRotation$core_release(widthFloat != null ? widthFloat.floatValue() : 0.0F);
                                        break;
                                    }
                                    // Fallbacks differ from the other controls: axis 1, minRatio
                                    // 0.191 and maxRatio 0.809 when the attributes don't parse.
                                    case "sensorAxis":
                                    {
                                        String type = pullParser.getAttributeValue("", "type");
                                        Integer axisType = kotlin.text.StringsKt.toIntOrNull(type);
                                        slider.setSensorAxis(axisType != null ? axisType.intValue() : 1);

                                        String minRatio = pullParser.getAttributeValue("", "minRatio");
                                        Float widthFloat = kotlin.text.StringsKt.toFloatOrNull(minRatio);
                                        slider.setMinRatio(widthFloat != null ? widthFloat.floatValue() : 0.191F);

                                        String maxRatio = pullParser.getAttributeValue("", "maxRatio");
                                        widthFloat = kotlin.text.StringsKt.toFloatOrNull(maxRatio);
                                        slider.setMaxRatio(widthFloat != null ? widthFloat.floatValue() : 0.809F);
                                        break;
                                    }
                                    // updateToggleButton is called right after the sensor type is
                                    // set, so it sees the new type even if other children follow.
                                    case "sensorType":
                                    {
                                        eventType = pullParser.next();
                                        Integer sensorType = Integer.valueOf(pullParser.getText());
                                        slider.setSensorType(sensorType);
                                        slider.updateToggleButton();
                                        break;
                                    }
                                }
                            }

                            // updateMatrices runs at </slider>, after centre, sizes and rotation
                            // have all been read.
                            if (eventType == XmlPullParser.END_TAG && "slider".equals(pullParser.getName()))
                            {
                                slider.updateMatrices();
                                break;
                            }
                        }
                        break;
                    }
                    case "touchpad":
                    {
                        // The touchpad is enabled for touch and takes its sensitivity from an
                        // attribute on its own start tag, which must be read before moving on; 1.2
                        // is used when it doesn't parse.
                        TouchPad pad = new TouchPad(context);
                        pad.setTouchEnabled(true);
                        output.add(pad);

                        String sensitivity = pullParser.getAttributeValue("", "sensitivity");
                        Float sensitivityNum = kotlin.text.StringsKt.toFloatOrNull(sensitivity);
                        pad.setSensitivity(sensitivityNum != null ? sensitivityNum.floatValue() : 1.2F);
                        pad.setBackgroundResource(R.drawable.keyboard_special);

                        while (eventType != 1)
                        {
                            eventType = pullParser.next();
                            if (eventType == XmlPullParser.START_TAG)
                            {
                                switch (pullParser.getName())
                                {
                                    // Null text leaves the pad's text unchanged.
                                    case "text":
                                    {
                                        eventType = pullParser.next();
                                        String text = pullParser.getText();
                                        if (text != null)
                                        {
                                            pad.setText(text);
                                        }
                                        break;
                                    }
                                    case "downIcon":
                                    {
                                        eventType = pullParser.next();
                                        String text = pullParser.getText();
                                        if (text != null)
                                        {
                                            // Set through setIconBitmap; a name that fails to
                                            // resolve leaves the pad's icon as it was.
                                            Bitmap icon = this.decodeDrawable(tempDir, text);
                                            if (icon != null)
                                            {
                                                pad.setIconBitmap(icon);
                                            }
                                        }
                                        break;
                                    }
                                    // Touchpad geometry falls back to 0.1 per value, not 0 as for
                                    // the other controls, so a shape without parseable numbers
                                    // still yields a nonzero size.
                                    case "shape":
                                    {
                                        String mx = pullParser.getAttributeValue("", "left");
                                        Float widthFloat = kotlin.text.StringsKt.toFloatOrNull(mx);
                                        pad.setMx(widthFloat != null ? widthFloat.floatValue() : 0.1F);

                                        String my = pullParser.getAttributeValue("", "top");
                                        widthFloat = kotlin.text.StringsKt.toFloatOrNull(my);
                                        pad.setMy(widthFloat != null ? widthFloat.floatValue() : 0.1F);

                                        String mWidth = pullParser.getAttributeValue("", "width");
                                        widthFloat = kotlin.text.StringsKt.toFloatOrNull(mWidth);
                                        pad.setMWidth(widthFloat != null ? widthFloat.floatValue() : 0.1F);

                                        String mHeight = pullParser.getAttributeValue("", "height");
                                        widthFloat = kotlin.text.StringsKt.toFloatOrNull(mHeight);
                                        pad.setMHeight(widthFloat != null ? widthFloat.floatValue() : 0.1F);
                                        break;
                                    }
                                }
                            }

                            if (eventType == XmlPullParser.END_TAG && "touchpad".equals(pullParser.getName()))
                            {
                                break;
                            }
                        }
                        break;
                    }
                    case "volumeController":
                    {
                        VolumeController volume = new VolumeController(context);
                        output.add(volume);

                        // A volume controller only reads its shape; other children are passed over
                        // until </volumeController>.
                        while (eventType != 1)
                        {
                            eventType = pullParser.next();
                            // Only shape start tags are handled, so no switch is needed here.
                            if ((eventType == XmlPullParser.START_TAG) && "shape".equals(pullParser.getName()))
                            {
                                String mx = pullParser.getAttributeValue("", "left");
                                Float widthFloat = kotlin.text.StringsKt.toFloatOrNull(mx);
                                volume.setMx(widthFloat != null ? widthFloat.floatValue() : 0.0F);

                                String my = pullParser.getAttributeValue("", "top");
                                widthFloat = kotlin.text.StringsKt.toFloatOrNull(my);
                                volume.setMy(widthFloat != null ? widthFloat.floatValue() : 0.0F);

                                String mWidth = pullParser.getAttributeValue("", "width");
                                widthFloat = kotlin.text.StringsKt.toFloatOrNull(mWidth);
                                volume.setMWidth(widthFloat != null ? widthFloat.floatValue() : 0.0F);

                                String mHeight = pullParser.getAttributeValue("", "height");
                                widthFloat = kotlin.text.StringsKt.toFloatOrNull(mHeight);
                                volume.setMHeight(widthFloat != null ? widthFloat.floatValue() : 0.0F);
                            }

                            if (eventType == XmlPullParser.END_TAG && "volumeController".equals(pullParser.getName()))
                            {
                                break;
                            }
                        }
                        break;
                    }
                    case "physicalButton":
                    {
                        // A physical button ties a key code to input lists; its keyCode and input
                        // blocks may come in any order.
                        PhysicalButton phyButton = new PhysicalButton(context);
                        output.add(phyButton);

                        while (eventType != 1)
                        {
                            eventType = pullParser.next();
                            if (eventType == XmlPullParser.START_TAG)
                            {
                                switch (pullParser.getName())
                                {
                                    // Key code text such as 24 is stored as an int; text that
                                    // doesn't parse gives 0.
                                    case "keyCode":
                                    {
                                        eventType = pullParser.next();
                                        String text = pullParser.getText();
                                        Integer key = kotlin.text.StringsKt.toIntOrNull(text);
                                        phyButton.setKeyCode(key != null ? key.intValue() : 0);
                                        break;
                                    }
                                    case "upInputs":
                                        // Same parseInputs call as for on-screen buttons; the
                                        // parser is left on the block's end tag.
                                        phyButton.setUpInputs(parseInputs(eventType, pullParser, "upInputs"));
                                        break;
                                    case "downInputs":
                                        phyButton.setDownInputs(parseInputs(eventType, pullParser, "downInputs"));
                                        break;
                                }
                            }

                            if ((eventType == XmlPullParser.END_TAG) && "physicalButton".equals(pullParser.getName()))
                            {
                                break;
                            }
                        }
                        break;
                    }
                    case "dpad":
                    {
                        // A dpad reads input lists and a shape, in any order, until </dpad>.
                        DpadView dpadView = new DpadView(context);
                        output.add(dpadView);

                        while (eventType != 1)
                        {
                            eventType = pullParser.next();
                            if (eventType == XmlPullParser.START_TAG)
                            {
                                switch (pullParser.getName())
                                {
                                    case "upInputs":
                                        dpadView.setUpInputList(parseInputs(eventType, pullParser, "upInputs"));
                                        break;
                                    case "downInputs":
                                        dpadView.setDownInputList(parseInputs(eventType, pullParser, "downInputs"));
                                        break;
                                    case "shape":
                                    {
                                        String mx = pullParser.getAttributeValue("", "left");
                                        Float widthFloat = kotlin.text.StringsKt.toFloatOrNull(mx);
                                        dpadView.setMx(widthFloat != null ? widthFloat.floatValue() : 0.0F);

                                        String my = pullParser.getAttributeValue("", "top");
                                        widthFloat = kotlin.text.StringsKt.toFloatOrNull(my);
                                        dpadView.setMy(widthFloat != null ? widthFloat.floatValue() : 0.0F);

                                        String mWidth = pullParser.getAttributeValue("", "width");
                                        widthFloat = kotlin.text.StringsKt.toFloatOrNull(mWidth);
                                        dpadView.setMWidth(widthFloat != null ? widthFloat.floatValue() : 0.0F);

                                        String mHeight = pullParser.getAttributeValue("", "height");
                                        widthFloat = kotlin.text.StringsKt.toFloatOrNull(mHeight);
                                        dpadView.setMHeight(widthFloat != null ? widthFloat.floatValue() : 0.0F);
                                        break;
                                    }
                                }
                            }

                            if (eventType == XmlPullParser.END_TAG && "dpad".equals(pullParser.getName()))
                            {
                                break;
                            }
                        }
                        break;
                    }
                    // Tags with no control mapping, including header elements and children of
                    // unknown elements, are skipped, and the walk goes on with the next event.
                    default:
                        break;
                }
            }
        }

        // Each control is returned even if its element lacked some children; it keeps whatever it
        // was given before those children were read.
        return output;
    }

    /**
     * Resolves drawableName against res/drawable in the extracted archive and decodes it only when
     * the resolved file lies within that folder and exists; otherwise null is returned.
     * BitmapFactory.decodeFile also yields null for a file it cannot decode, so callers check the
     * result.
     */
    private final Bitmap decodeDrawable(File tempDir, String drawableName)
    {
        // Plain concatenation, so drawableName may contain subfolders or .. segments;
        // isInsideDirectory is what bounds the result.
        String drawableDir = tempDir.getAbsolutePath() + "/res/drawable/";
        String fileName = drawableDir + drawableName;
        File iconFile = new File(fileName);
        if (isInsideDirectory(new File(drawableDir), iconFile) && iconFile.exists())
        {
            Bitmap bitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
            return bitmap;
        } else
        {
            return null;
        }
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links, and requires the
     * file's path to start with the directory's path plus a separator. With dir /t/res/drawable,
     * the name ../x.png resolves to /t/res/x.png and fails, and a sibling /t/res/drawable2/x.png
     * also fails because of the added separator. An IOException while resolving counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file)
    {
        try
        {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e)
        {
            return false;
        }
    }
}
