/*
 * Splits file names around their last dot, and draws detection boxes onto a copy of an image that
 * is written beside the source with _label before the extension.
 */
package com.biz.ai.util;

import com.biz.ai.Model.DisplayItem;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * @description 文件名与画框工具
 */
public class Util {
    /**
     * 去掉最后一个扩展名的文件名: shelf.jpg -> shelf
     */
    public static String getFileName(String name) {
        // Uses the last dot in the whole string. So a.tar.gz gives a.tar, a name with no dot comes
        // back unchanged, and a dot in a folder name, as in dir.v2/shelf, cuts there.
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * 不带点的扩展名: shelf.jpg -> jpg
     */
    public static String getFileExt(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * 把每个框画在 path/nameNoExt.ext 的副本上, 写到 path/nameNoExt_label.ext; 框的坐标是占图片的比例
     */
    public static void label(String path, String nameNoExt, String ext, List<DisplayItem> displayItemList) throws IOException {
        File source = new File(path, nameNoExt + "." + ext);
        BufferedImage image = ImageIO.read(source);
        if (image == null) {
            throw new IOException("not an image: " + source);
        }
        int width = image.getWidth();
        int height = image.getHeight();
        BufferedImage labelled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = labelled.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.setColor(Color.RED);
        for (DisplayItem item : displayItemList) {
            int x1 = Math.round(item.getX1() * width);
            int y1 = Math.round(item.getY1() * height);
            int x2 = Math.round(item.getX2() * width);
            int y2 = Math.round(item.getY2() * height);
            // A box of 0.6, 0.1, 0.9, 0.3 on a 100 x 100 image draws the outline from (60, 10) to
            // (90, 30). If x2 is below x1, the width is negative and drawRect draws nothing.
            g.drawRect(x1, y1, x2 - x1, y2 - y1);
            g.drawString(String.valueOf(item.getKind()), x1 + 2, y1 + 12);
        }
        g.dispose();
        File target = new File(path, nameNoExt + "_label." + ext);
        // ImageIO.write returns false rather than throwing when no writer knows the format name,
        // so an unknown extension becomes an IOException here.
        if (!ImageIO.write(labelled, ext, target)) {
            throw new IOException("no writer for " + ext);
        }
    }
}
