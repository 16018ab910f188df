/*
 * Saves and loads control layouts as zip archives ending in mlo in a layouts folder on external
 * storage. serialize writes layout.xml and an optional res/drawable/icon.png into a fresh temp
 * folder and zips it. getControlList, getLayoutInfo and getIcon each unzip an archive into another
 * fresh temp folder and read back the controls, the header metadata or the icon. The XML readers
 * are nested pull-parser loops; each loop consumes events up to the end tag of the element it
 * handles, and parseInput does this for input lists nested in a control.
 */
package com.zenrimex.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import com.zenrimex.devices.CameraInput;
import com.zenrimex.devices.GamePadInput;
import com.zenrimex.devices.Input;
import com.zenrimex.devices.KeyboardInput;
import com.zenrimex.devices.TrackpadInput;
import com.zenrimex.utilities.MBitmapUtils;
import com.zenrimex.utilities.MFile;
import com.zenrimex.utilities.MZip;
import com.zenrimex.vipportable.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class LayoutParser {
    /**
     * Used by serialize when naming a new archive and by getAllLayouts to pick which files in the
     * folder are layouts.
     */
    public final static String LAYOUT_FILE_SUFFIX = "mlo";

    // save the current layout to disk
    // controlList: the controls to save
    // orientation: the running orientation of the layout
    // name: name of the layout
    // icon: icon of the layout
    // author: author of the layout, empty allowed
    // description: description of the layout, empty allowed
    // email: email of the layout, empty allowed
    public static void serialize(List<MControl> controlList, String orientation, String name, Bitmap icon, String author, String description, String email) throws Exception {
        // Each save works in its own new temp folder; when none can be made it throws before
        // anything is written.
        File tempFolder = MFile.generateRandomTempFolder();
        if (tempFolder == null)
            throw new IOException();

        // save icon
        if (icon != null) {
            // This relative path is the same one getIcon looks for after unzipping, so both must
            // change together.
            String path = tempFolder.getAbsolutePath() + "/res/drawable/";
            MFile.ensureDir(path);
            File thumbFile = new File(path + "icon.png");
            MBitmapUtils.saveBitmap(icon, thumbFile);
        }
        // getControlList and getLayoutInfo both open this exact name at the archive root.
        FileWriter fileWriter = new FileWriter(tempFolder.getAbsolutePath() + "/layout.xml");
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(fileWriter);

        // The parsers call setInput with UTF-8 to match the encoding declared here.
        serializer.startDocument("UTF-8", true);

        // The version attribute is always written as 1.0 and comes back as LayoutInfo.version;
        // name and orientation are also attributes of this root tag, which is where getLayoutInfo
        // reads them.
        serializer.startTag("", "layout");
        serializer.attribute("", "version", "1.0");
        serializer.attribute("", "name", name);
        serializer.attribute("", "orientation", orientation);
        // description
        serializer.startTag("", "description");
        serializer.text(description);
        serializer.endTag("", "description");
        // author
        serializer.startTag("", "author");
        serializer.text(author);
        serializer.endTag("", "author");
        // email
        serializer.startTag("", "email");
        serializer.text(email);
        serializer.endTag("", "email");

        // Each control writes its own element inside layout; getControlList rebuilds only elements
        // named button, joystick, slider, sensor and physicalButton and passes over any other
        // name.
        for (MControl c : controlList)
            c.serialize(serializer);
        serializer.endTag("", "layout");
        // endDocument closes any open tags and flushes the writer, so layout.xml is complete on
        // disk before the folder is zipped below.
        serializer.endDocument();

        String layoutFolder = getLayoutFolderString();
        String layoutFileName = MFile.generateUniqueFileName(layoutFolder, name, LAYOUT_FILE_SUFFIX);
        // The archive holds layout.xml and, only when an icon was passed, res/drawable/icon.png;
        // the layout folder path already ends with a slash, so the file name is appended directly.
        MZip.zipFolderFiles(tempFolder.getAbsolutePath(), layoutFolder
                + layoutFileName);
    }

    /**
     * Called with the parser on the start tag of a list element such as downInputs, it reads
     * events up to that element's end tag and returns one Input per recognized child in document
     * order, so the caller's loop resumes after the list. Children with other names are skipped.
     * The eventType argument only seeds the loop test; the list is returned as far as it got if
     * the document ends first.
     */
    public static List<Input> parseInput(int eventType, XmlPullParser xmlPullParser, String endTagName)
            throws IOException, XmlPullParserException {
        List<Input> inputs = new ArrayList<Input>();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            eventType = xmlPullParser.next();
            if (eventType == XmlPullParser.START_TAG) {
                // Keyboard inputs carry only action and value; keyType is read for the other three
                // kinds.
                if (xmlPullParser.getName().equals("keyboardInput")) {
                    KeyboardInput input = new KeyboardInput();
                    inputs.add(input);
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = xmlPullParser.next();
                        if (eventType == XmlPullParser.START_TAG) {
                            if (xmlPullParser.getName().equals("action")) {
                                // The number is the text event after the start tag, so the parser
                                // is advanced one step first; for example <action>1</action> gives
                                // TEXT "1" and action 1. Non-numeric text makes Integer.valueOf
                                // throw NumberFormatException, which ends the whole load.
                                eventType = xmlPullParser.next();
                                input.action = Integer.valueOf(xmlPullParser.getText());
                            } else if (xmlPullParser.getName().equals("value")) {
                                eventType = xmlPullParser.next();
                                input.value = Integer.valueOf(xmlPullParser.getText());
                            }
                        }
                        // Stopping at this input's own end tag hands control back to the outer
                        // loop, which then looks for the next sibling input.
                        if (eventType == XmlPullParser.END_TAG
                                && xmlPullParser.getName().equals("keyboardInput"))
                            break;
                    }
                } else if (xmlPullParser.getName().equals("gamePadInput")) {
                    // Gamepad, camera and trackpad inputs share the same three child tags; only
                    // the created class and the closing tag name differ.
                    GamePadInput input = new GamePadInput();
                    inputs.add(input);
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = xmlPullParser.next();
                        if (eventType == XmlPullParser.START_TAG) {
                            if (xmlPullParser.getName().equals("keyType")) {
                                eventType = xmlPullParser.next();
                                input.keyType = Integer.valueOf(xmlPullParser.getText());
                            } else if (xmlPullParser.getName().equals("action")) {
                                eventType = xmlPullParser.next();
                                input.action = Integer.valueOf(xmlPullParser.getText());
                            } else if (xmlPullParser.getName().equals("value")) {
                                eventType = xmlPullParser.next();
                                input.value = Integer.valueOf(xmlPullParser.getText());
                            }
                        }
                        if (eventType == XmlPullParser.END_TAG
                                && xmlPullParser.getName().equals("gamePadInput"))
                            break;
                    }
                } else if (xmlPullParser.getName().equals("cameraInput")) {
                    CameraInput input = new CameraInput();
                    inputs.add(input);
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = xmlPullParser.next();
                        if (eventType == XmlPullParser.START_TAG) {
                            if (xmlPullParser.getName().equals("keyType")) {
                                eventType = xmlPullParser.next();
                                input.keyType = Integer.valueOf(xmlPullParser.getText());
                            } else if (xmlPullParser.getName().equals("action")) {
                                eventType = xmlPullParser.next();
                                input.action = Integer.valueOf(xmlPullParser.getText());
                            } else if (xmlPullParser.getName().equals("value")) {
                                eventType = xmlPullParser.next();
                                input.value = Integer.valueOf(xmlPullParser.getText());
                            }
                        }
                        if (eventType == XmlPullParser.END_TAG
                                && xmlPullParser.getName().equals("cameraInput"))
                            break;
                    }
                } else if (xmlPullParser.getName().equals("trackPadInput")) {
                    TrackpadInput input = new TrackpadInput();
                    inputs.add(input);
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = xmlPullParser.next();
                        if (eventType == XmlPullParser.START_TAG) {
                            if (xmlPullParser.getName().equals("keyType")) {
                                eventType = xmlPullParser.next();
                                input.keyType = Integer.valueOf(xmlPullParser.getText());
                            } else if (xmlPullParser.getName().equals("action")) {
                                eventType = xmlPullParser.next();
                                input.action = Integer.valueOf(xmlPullParser.getText());
                            } else if (xmlPullParser.getName().equals("value")) {
                                eventType = xmlPullParser.next();
                                input.value = Integer.valueOf(xmlPullParser.getText());
                            }
                        }
                        if (eventType == XmlPullParser.END_TAG
                                && xmlPullParser.getName().equals("trackPadInput"))
                            break;
                    }
                }
            }

            // Example: for <downInputs><keyboardInput>…</keyboardInput></downInputs> the end tag
            // keyboardInput does not match and the loop goes on, then the end tag downInputs
            // breaks it. An empty <downInputs/> is reported as a start tag followed at once by its
            // end tag, so the list comes back empty.
            if (eventType == XmlPullParser.END_TAG && xmlPullParser.getName().equals(endTagName))
                break;
        }
        return inputs;
    }

    // parse the layout file and get the controls
    public static List<MControl> getControlList(Context context, String layoutFile) throws Exception {
        // Controls are added in document order, which is the order serialize wrote them.
        List<MControl> controls = new ArrayList<MControl>();
        File tempFolder = MFile.generateRandomTempFolder();
        if (tempFolder == null)
            throw new IOException();
        // The whole archive is extracted into a new temp folder before layout.xml is opened from
        // it.
        MZip.unZipFolder(layoutFile, tempFolder.getAbsolutePath());
        File layoutXmlFile = new File(tempFolder.getAbsolutePath() + "/layout.xml");
        FileInputStream fis = new FileInputStream(layoutXmlFile);
        XmlPullParser xmlPullParser = Xml.newPullParser();
        xmlPullParser.setInput(fis, "UTF-8");

        // The outer loop looks only at control start tags; each control is added to the list first
        // and then filled by an inner loop that reads its child tags until the control's own end
        // tag.
        int eventType = xmlPullParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            eventType = xmlPullParser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (xmlPullParser.getName().equals("button")) {
                    MButton button = new MButton(context);
                    // Buttons get a fixed background here; the saved element carries only the
                    // button's text, shape and inputs.
                    button.setBackgroundResource(R.drawable.green_round_btn);
                    controls.add(button);
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = xmlPullParser.next();
                        if (eventType == XmlPullParser.START_TAG) {

                            if (xmlPullParser.getName().equals("name")) {
                                eventType = xmlPullParser.next();
                                // The label is the text event after the name start tag, hence the
                                // extra next call.
                                button.setText(xmlPullParser.getText());
                            } else if (xmlPullParser.getName().equals("shape")) {
                                // Shape values are attributes of the start tag itself, so the
                                // parser is not advanced. getAttributeValue gives null for a
                                // missing attribute and Float.valueOf then throws, so every one of
                                // left, top, width and height must be present.
                                button.x = Float.valueOf(xmlPullParser.getAttributeValue("", "left"));
                                button.y = Float.valueOf(xmlPullParser.getAttributeValue("", "top"));
                                button.width = Float.valueOf(xmlPullParser.getAttributeValue("", "width"));
                                button.height = Float.valueOf(xmlPullParser.getAttributeValue("", "height"));
                            } else if (xmlPullParser.getName().equals("downInputs")) {
                                // parseInput consumes the whole downInputs subtree, so the action
                                // and value tags inside it never reach this loop. The local
                                // eventType stays START_TAG, which cannot match the end-of-button
                                // test below.
                                button.downInputs = parseInput(eventType, xmlPullParser, "downInputs");
                            } else if (xmlPullParser.getName().equals("upInputs")) {
                                button.upInputs = parseInput(eventType, xmlPullParser, "upInputs");
                            }
                        }
                        if (eventType == XmlPullParser.END_TAG && xmlPullParser.getName().equals("button"))
                            break;
                    }
                } else if (xmlPullParser.getName().equals("joystick")) {
                    MJoystick joystick = new MJoystick(context);
                    controls.add(joystick);
                    // The joystick images are fixed drawables; only axis types and shape come from
                    // the file.
                    joystick.setBackViewRes(R.drawable.joystick_bottom);
                    joystick.setBallViewRes(R.drawable.joystick_head_down);
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = xmlPullParser.next();
                        if (eventType == XmlPullParser.START_TAG) {
                            if (xmlPullParser.getName().equals("xAxis")) {
                                // The axis type comes from the type attribute of xAxis and yAxis,
                                // not from text, so the parser is not advanced.
                                joystick.xAxisType = Integer.valueOf(xmlPullParser.getAttributeValue("", "type"));
                            } else if (xmlPullParser.getName().equals("yAxis")) {
                                joystick.yAxisType = Integer.valueOf(xmlPullParser.getAttributeValue("", "type"));
                            } else if (xmlPullParser.getName().equals("shape")) {
                                joystick.x = Float.valueOf(xmlPullParser.getAttributeValue("", "left"));
                                joystick.y = Float.valueOf(xmlPullParser.getAttributeValue("", "top"));
                                joystick.width = Float.valueOf(xmlPullParser.getAttributeValue("", "width"));
                                joystick.height = Float.valueOf(xmlPullParser.getAttributeValue("", "height"));
                            }
                        }
                        if (eventType == XmlPullParser.END_TAG && xmlPullParser.getName().equals("joystick"))
                            break;
                    }
                } else if (xmlPullParser.getName().equals("slider")) {
                    MSlider slider = new MSlider(context);
                    controls.add(slider);
                    slider.setBarImage(R.drawable.slider_bar);
                    slider.setThumbImage(R.drawable.slider_thumb);
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = xmlPullParser.next();
                        if (eventType == XmlPullParser.START_TAG) {
                            if (xmlPullParser.getName().equals("shape")) {
                                // A slider's shape differs from the other controls: a center
                                // point, separate bar and thumb sizes and a rotation instead of
                                // left, top, width and height.
                                slider.centerX = Float.valueOf(xmlPullParser.getAttributeValue("", "centerX"));
                                slider.centerY = Float.valueOf(xmlPullParser.getAttributeValue("", "centerY"));
                                slider.barWidth = Float.valueOf(xmlPullParser.getAttributeValue("", "barWidth"));
                                slider.barHeight = Float.valueOf(xmlPullParser.getAttributeValue("", "barHeight"));
                                slider.thumbWidth = Float.valueOf(xmlPullParser.getAttributeValue("", "thumbWidth"));
                                slider.thumbHeight = Float.valueOf(xmlPullParser.getAttributeValue("", "thumbHeight"));
                                slider.sliderRotation = Float
                                        .valueOf(xmlPullParser.getAttributeValue("", "sliderRotation"));
                            } else if (xmlPullParser.getName().equals("axis")) {
                                slider.axisType = Integer.valueOf(xmlPullParser.getAttributeValue("", "type"));
                            }
                        }
                        if (eventType == XmlPullParser.END_TAG && xmlPullParser.getName().equals("slider")) {
                            // refreshSize runs once, at the closing tag, after every shape value
                            // and the axis type have been set.
                            slider.refreshSize();
                            break;
                        }
                    }
                } else if (xmlPullParser.getName().equals("sensor")) {
                    MSensor sensor = new MSensor(context);
                    controls.add(sensor);
                    Resources resources = context.getResources();
                    // Both toggle images are rendered from drawables at 100 by 100 pixels when the
                    // sensor is created, before any saved settings are read.
                    sensor.setOnImage(MBitmapUtils.drawable2Bitmap(resources
                            .getDrawable(R.drawable.toggle_check), 100, 100));
                    sensor.setOffImage(MBitmapUtils.drawable2Bitmap(resources
                            .getDrawable(R.drawable.toggle_uncheck), 100, 100));
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = xmlPullParser.next();
                        if (eventType == XmlPullParser.START_TAG) {
                            if (xmlPullParser.getName().equals("name")) {
                                eventType = xmlPullParser.next();
                                sensor.setName(xmlPullParser.getText());
                            } else if (xmlPullParser.getName().equals("isInitialEnable")) {
                                eventType = xmlPullParser.next();
                                // Any text other than 0 enables the sensor: 1 gives true and 0
                                // gives false.
                                sensor.setIsInitialEnable(
                                        !xmlPullParser.getText().equals("0"));
                            } else if (xmlPullParser.getName().equals("sensorType")) {
                                eventType = xmlPullParser.next();
                                sensor.setSensorType(Integer.valueOf(xmlPullParser.getText()));
                            } else if (xmlPullParser.getName().equals("shape")) {
                                sensor.x = Float.valueOf(xmlPullParser.getAttributeValue("", "left"));
                                sensor.y = Float.valueOf(xmlPullParser.getAttributeValue("", "top"));
                                sensor.width = Float.valueOf(xmlPullParser.getAttributeValue("", "width"));
                                sensor.height = Float.valueOf(xmlPullParser.getAttributeValue("", "height"));
                            } else if (xmlPullParser.getName().equals("xAxis")) {
                                // Each axis tag holds a type and a minimum and maximum ratio as
                                // attributes; missing ones throw as for shape.
                                sensor.xAxisType = Integer.valueOf(xmlPullParser.getAttributeValue("", "type"));
                                sensor.xMinRatio = Float.valueOf(xmlPullParser.getAttributeValue("", "minRatio"));
                                sensor.xMaxRatio = Float.valueOf(xmlPullParser.getAttributeValue("", "maxRatio"));
                            } else if (xmlPullParser.getName().equals("yAxis")) {
                                sensor.yAxisType = Integer.valueOf(xmlPullParser.getAttributeValue("", "type"));
                                sensor.yMinRatio = Float.valueOf(xmlPullParser.getAttributeValue("", "minRatio"));
                                sensor.yMaxRatio = Float.valueOf(xmlPullParser.getAttributeValue("", "maxRatio"));
                            } else if (xmlPullParser.getName().equals("zAxis")) {
                                sensor.zAxisType = Integer.valueOf(xmlPullParser.getAttributeValue("", "type"));
                                sensor.zMinRatio = Float.valueOf(xmlPullParser.getAttributeValue("", "minRatio"));
                                sensor.zMaxRatio = Float.valueOf(xmlPullParser.getAttributeValue("", "maxRatio"));
                            }
                        }
                        if (eventType == XmlPullParser.END_TAG
                                && xmlPullParser.getName().equals("sensor")) {
                            // The sensor is started only at its closing tag, so it starts with
                            // every parsed setting in place.
                            sensor.start();
                            break;
                        }
                    }
                } else if (xmlPullParser.getName().equals("physicalButton")) {
                    // Physical buttons get no drawables; the key code is the text of keyCode and
                    // the two input lists are read by parseInput.
                    MPhysicalButton physicalButton = new MPhysicalButton(context);
                    controls.add(physicalButton);
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = xmlPullParser.next();
                        if (eventType == XmlPullParser.START_TAG) {
                            if (xmlPullParser.getName().equals("keyCode")) {
                                eventType = xmlPullParser.next();
                                physicalButton.setKeyCode(Integer.valueOf(xmlPullParser.getText()));
                            } else if (xmlPullParser.getName().equals("downInputs")) {
                                physicalButton.downInputs = parseInput(eventType, xmlPullParser, "downInputs");
                            } else if (xmlPullParser.getName().equals("upInputs")) {
                                physicalButton.upInputs = parseInput(eventType, xmlPullParser, "upInputs");
                            }
                        }
                        if (eventType == XmlPullParser.END_TAG
                                && xmlPullParser.getName().equals("physicalButton"))
                            break;
                    }
                }
            }
        }
        return controls;
    }

    /**
     * Extracts the whole archive into a new temp folder just to read the icon. It returns null
     * when the archive has no icon.png, which happens when serialize was given no icon, and
     * BitmapFactory.decodeFile also gives null for a file it cannot decode.
     */
    public static Bitmap getIcon(LayoutInfo layoutInfo) throws Exception {
        File tempFolder = MFile.generateRandomTempFolder();
        if (tempFolder == null) {
            throw new IOException();
        }
        MZip.unZipFolder(layoutInfo.file.getAbsolutePath(), tempFolder.getAbsolutePath());
        Bitmap icon = null;
        File iconFile = new File(tempFolder.getAbsolutePath() + "/res/drawable/icon.png");
        if (iconFile.exists()) {
            icon = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
        }
        return icon;
    }

    /**
     * Reads only the header of a layout archive: attributes of the layout root and the texts of
     * description, author and email. A file with no layout element gives null.
     */
    public static LayoutInfo getLayoutInfo(File file) throws Exception {
        LayoutInfo layoutInfo = null;
        File tempFolder = MFile.generateRandomTempFolder();
        if (tempFolder == null)
            throw new IOException();

        Log.e("dsad", "unZipFolder" + file);

        MZip.unZipFolder(file.getAbsolutePath(), tempFolder.getAbsolutePath());
        File layoutXmlFile = new File(tempFolder.getAbsolutePath() + "/layout.xml");

        FileInputStream fileInputStream = new FileInputStream(layoutXmlFile);
        XmlPullParser xmlPullParser = Xml.newPullParser();
        xmlPullParser.setInput(fileInputStream, "UTF-8");

        int eventType = xmlPullParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            eventType = xmlPullParser.next();
            if (eventType == XmlPullParser.START_TAG) {
                // The two-argument constructor blanks name, description, author and email; name
                // and orientation are then replaced from the root attributes.
                if (xmlPullParser.getName().equals("layout")) {
                    String version = xmlPullParser.getAttributeValue("", "version");
                    layoutInfo = new LayoutInfo(file, version);
                    layoutInfo.name = xmlPullParser.getAttributeValue("", "name");
                    layoutInfo.orientation = xmlPullParser.getAttributeValue("", "orientation");
                    // This loop runs through the whole layout body, controls included, and stops
                    // only at the end tag layout; description, author and email are taken wherever
                    // their start tags appear, the last one of each winning.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        eventType = xmlPullParser.next();
                        if (eventType == XmlPullParser.START_TAG) {
                            if (xmlPullParser.getName().equals("description")) {
                                eventType = xmlPullParser.next();
                                // The text event after the start tag holds the value, hence the
                                // next call before getText.
                                layoutInfo.description = xmlPullParser.getText();
                            } else if (xmlPullParser.getName().equals("author")) {
                                eventType = xmlPullParser.next();
                                layoutInfo.author = xmlPullParser.getText();
                            } else if (xmlPullParser.getName().equals("email")) {
                                eventType = xmlPullParser.next();
                                layoutInfo.email = xmlPullParser.getText();
                            }
                        }
                        if (eventType == XmlPullParser.END_TAG && xmlPullParser.getName().equals("layout"))
                            break;
                    }
                }
            }

            // Once the layout element has been read the scan stops, so anything after it is not
            // read.
            if (layoutInfo != null)
                break;
        }
        return layoutInfo;
    }

    /**
     * The path ends with a slash because serialize appends the archive file name to it directly;
     * the folder is created when missing on each call.
     */
    public static String getLayoutFolderString() {
        File sdPath = Environment.getExternalStorageDirectory();
        String path = sdPath.getAbsolutePath() + "/Zenrimex/layouts/";
        MFile.ensureDir(path);
        return path;
    }

    /**
     * Same folder as getLayoutFolderString, returned as a File.
     */
    public static File getLayoutFolderFile() {
        File sdPath = Environment.getExternalStorageDirectory();
        String path = sdPath.getAbsolutePath() + "/Zenrimex/layouts/";
        MFile.ensureDir(path);
        return new File(path);
    }

    /**
     * Returns metadata for every mlo file directly in the layouts folder, oldest modification time
     * first; an empty or unreadable folder gives an empty list.
     */
    public static List<LayoutInfo> getAllLayouts() {
        List<LayoutInfo> layoutInfoList = new ArrayList<>();
        String path = getLayoutFolderString();
        File folder = new File(path);
        File[] files = folder.listFiles();
        if (files != null && files.length > 0) { // 判断是否为空
            List<File> sortedFilesList = new ArrayList<File>();
            // 遍历文件并且只加入后缀为mlo的文件到缓存列表
            for (File file : files) {
                // Subfolders are skipped even if their names end with the layout suffix.
                if (file.isFile()) {
                    if (MFile.getFileSuffix(file).equals(LAYOUT_FILE_SUFFIX))
                        sortedFilesList.add(file);
                }
            }
            // 对文件缓存列表按照文件修改的时间升序排序
            Collections.sort(sortedFilesList, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    // The long difference is reduced to -1, 0 or 1 instead of being cast to int,
                    // since a cast can flip the sign: a difference of 3000000000 ms would cast to
                    // a negative int and put the newer file first.
                    long diff = f1.lastModified() - f2.lastModified();
                    return diff < 0 ? -1 : (diff == 0 ? 0 : 1);
                }
            });
            for (File file : sortedFilesList) {
                try {
                    // A file whose archive or XML fails to read is logged and left out; one with
                    // no layout element yields null, and that null is added to the list.
                    LayoutInfo info = getLayoutInfo(file);
                    layoutInfoList.add(info);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return layoutInfoList;
    }

}
