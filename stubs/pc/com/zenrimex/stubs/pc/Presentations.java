package com.zenrimex.stubs.pc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Part of the PC stand-in (PcStandIn): PowerPoint on the PC, played from a folder. Each sub-folder
 * is an open presentation, named after the folder; its images (.png, .jpg, .jpeg, .bmp, .gif), in
 * name order, are its slides, and a text file beside a slide with the same name (.txt) holds that
 * slide's notes. It serves the PowerPoint link on TCP 28452 (after 0x17 on the main channel):
 * 0 lists the presentations, 3 opens one (slide size, slide count, notes), 1 sends a slide's image,
 * 4 goes to a slide, 5 shows the slide show from a slide, 6 stops it, 7 leaves. It prints one line
 * for each command.
 */
final class Presentations {
    private final File folder;
    private final PrintStream out;

    Presentations(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
    }

    private List<File> presentations() {
        File[] list = folder == null ? null : folder.listFiles(File::isDirectory);
        List<File> found = list == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(list));
        Collections.sort(found);
        return found;
    }

    private static List<File> slides(File presentation) {
        File[] list = presentation.listFiles((d, n) -> n.toLowerCase().matches(".*\\.(png|jpe?g|bmp|gif)"));
        List<File> found = list == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(list));
        Collections.sort(found);
        return found;
    }

    private static String notes(File slide) throws IOException {
        File text = new File(slide.getParentFile(), slide.getName().replaceFirst("\\.[^.]*$", ".txt"));
        return text.isFile() ? new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8).trim() : "";
    }

    void serve(DataInputStream in, DataOutputStream o) throws IOException {
        List<File> list = presentations();
        out.println("PowerPoint link opened");
        while (true) {
            int command = in.read();
            if (command < 0 || command == 7) {
                out.println(command < 0 ? "PowerPoint link closed" : "leave PowerPoint");
                return;
            }
            if (command == 0) {
                list = presentations();
                o.write(list.size());
                for (File p : list) PcStandIn.writeString(o, p.getName());
                out.println("presentations listed: " + list.size());
            } else if (command == 3) {
                int link = in.read(), id = in.read();
                if (id >= list.size()) {
                    out.println("open presentation " + id + ": no such presentation");
                    return;
                }
                List<File> slides = slides(list.get(id));
                java.awt.image.BufferedImage first = slides.isEmpty() ? null : ImageIO.read(slides.get(0));
                o.writeInt(first == null ? 0 : first.getWidth());
                o.writeInt(first == null ? 0 : first.getHeight());
                o.writeInt(slides.size());
                for (File slide : slides) {
                    byte[] notes = notes(slide).getBytes(StandardCharsets.UTF_16LE);
                    o.writeInt(notes.length);
                    o.write(notes);
                }
                out.println("open presentation " + list.get(id).getName() + " (" + (link == 3 ? "Wi-Fi" : "Bluetooth")
                        + "): " + slides.size() + " slides");
            } else if (command == 1) {
                int id = in.readInt(), slide = in.readInt();
                List<File> slides = id < list.size() ? slides(list.get(id)) : new ArrayList<>();
                byte[] image = slide < slides.size() ? Files.readAllBytes(slides.get(slide).toPath()) : new byte[0];
                o.writeInt(image.length);
                o.write(image);
                out.println("slide " + (slide + 1) + " of " + (id < list.size() ? list.get(id).getName() : id) + " sent: "
                        + image.length + " bytes");
            } else if (command == 4 || command == 5) {
                int id = in.read(), slide = in.readInt();
                String name = id < list.size() ? list.get(id).getName() : "presentation " + id;
                int count = id < list.size() ? slides(list.get(id)).size() : 0;
                out.println((command == 4 ? "go to slide " : "slide show from slide ") + (slide + 1) + " of " + count
                        + " in " + name);
            } else if (command == 6) {
                out.println("slide show stopped");
            } else {
                out.println("PowerPoint command " + command);
            }
            o.flush();
        }
    }
}
