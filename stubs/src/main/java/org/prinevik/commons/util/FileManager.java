// Stand-in for the platform core's temporary upload folder: stores uploads, finds them by path, makes thumbnails.
package org.prinevik.commons.util;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.springframework.web.multipart.MultipartFile;

public class FileManager {

    public static final int THUMBNAIL_SIZE = 60;

    /** The upload folder under wflow.home (else the temp folder). */
    static File getBaseDirectory() {
        File dir = new File(System.getProperty("wflow.home", System.getProperty("java.io.tmpdir")), "app_tempupload");
        dir.mkdirs();
        return dir;
    }

    /** Stores the upload in a new folder of its own and answers its path, relative to the upload folder. */
    public static String storeFile(MultipartFile file) throws IOException {
        String name = new File(SecurityUtil.normalizedFileName(file.getOriginalFilename())).getName();
        String path = UUID.randomUUID() + File.separator + name;
        File target = new File(getBaseDirectory(), path);
        target.getParentFile().mkdirs();
        Files.copy(file.getInputStream(), target.toPath());
        return path;
    }

    /** The stored file at the path, or null when there is none. */
    public static File getFileByPath(String path) {
        File file = new File(getBaseDirectory(), SecurityUtil.normalizedFileName(path));
        return file.isFile() ? file : null;
    }

    /** Writes a JPEG thumbnail of the stored image, scaled to fit width x height, next to it as NAME.thumb.jpg. */
    public static void createThumbnail(String path, int width, int height) {
        try {
            File file = getFileByPath(path);
            BufferedImage img = file != null ? ImageIO.read(file) : null;
            if (img == null) {
                return;
            }
            double scale = Math.min(1.0, Math.min((double) width / img.getWidth(), (double) height / img.getHeight()));
            int w = Math.max(1, (int) (img.getWidth() * scale));
            int h = Math.max(1, (int) (img.getHeight() * scale));
            BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            thumb.getGraphics().drawImage(img.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
            ImageIO.write(thumb, "jpg", new File(file.getPath() + ".thumb.jpg"));
        } catch (IOException e) {
            LogUtil.error(FileManager.class.getName(), e, "Cannot create thumbnail");
        }
    }
}
