package com.telrelix.xpsexpert;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Path, file and asset helpers.
 */
public class HelpUtil {

    /**
     * "/a/b/name.xps" gives "name.xps".
     */
    public static String lastPath(String path) {
        return path.substring(path.lastIndexOf(File.separatorChar) + 1);
    }

    /**
     * "/a/b/name.xps" gives "xps"; a name without a dot gives "".
     */
    public static String pathExternsion(String path) {
        String name = lastPath(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * "/a/b/name.xps" gives "name".
     */
    public static String pathName(String path) {
        String name = lastPath(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * "/a/b/name.xps" gives "/a/b/name".
     */
    public static String fullPathName(String path) {
        return fullPath(path) + pathName(path);
    }

    /**
     * "/a/b/name.xps" gives "/a/b/", with the trailing separator.
     */
    public static String fullPath(String path) {
        return path.substring(0, path.lastIndexOf(File.separatorChar) + 1);
    }

    public static boolean deleteFolder(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteFolder(file);
            }
        }
        return folder.delete();
    }

    /**
     * The display name a content provider gives for uri, or null.
     */
    public static String getContentName(Context context, Uri uri) {
        String name = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }

    /**
     * Writes the picture at pngPath as a JPEG at jpegPath, transparent parts on white.
     */
    public static boolean convertToJpg(String pngPath, String jpegPath) {
        Bitmap png = BitmapFactory.decodeFile(pngPath);
        if (png == null) return false;

        Bitmap jpg = Bitmap.createBitmap(png.getWidth(), png.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(jpg);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(png, 0, 0, null);

        try (OutputStream out = new FileOutputStream(jpegPath)) {
            return jpg.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies the file from to the file to. The one caller passes false and null for the last two
     * parameters, whose meaning it does not show, so they are not used.
     */
    public static boolean copyFile(String from, String to, boolean flag, Object unused) {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            copyStream(in, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Copies the asset folder assetDir, with its subfolders, into the existing folder destDir.
     */
    public void copyFilesFassets(Context context, String assetDir, String destDir) {
        AssetManager assets = context.getAssets();
        try {
            for (String name : assets.list(assetDir)) {
                String assetPath = assetDir + "/" + name;
                File target = new File(destDir, name);
                if (assets.list(assetPath).length > 0) {
                    target.mkdirs();
                    copyFilesFassets(context, assetPath, target.getAbsolutePath());
                } else {
                    try (InputStream in = assets.open(assetPath); OutputStream out = new FileOutputStream(target)) {
                        copyStream(in, out);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
    }
}
