/*
 * Static helpers for blank checks, timestamp conversion and files kept under the configured image
 * server root. Stored paths are relative to that root: addFile returns one, and deleteFile and
 * createBaseDir take one. baseDir is concatenated as is, so it should end with a separator.
 */
package com.dormerex.gpu.util;

import com.dormerex.gpu.config.ApplicationPropertyConfig;

import java.io.File;
import java.util.Date;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

public class Utils {

    static final Logger logger = LoggerFactory.getLogger(Utils.class);

    public static boolean isNullOrBlank(String str) {
        return str == null || str.isBlank();
    }

    public static void createBaseDir(String baseDir) {
        if(!new File(ApplicationPropertyConfig.IMAGE_SERVER_PATH+baseDir).exists()){
            new File(ApplicationPropertyConfig.IMAGE_SERVER_PATH+baseDir).mkdirs();
        }
    }

    public static String addFile(String baseDir, MultipartFile multipartFile) throws Exception{
        createBaseDir(baseDir);
        // Path separators in the client-supplied name are replaced so the file stays inside baseDir
        String filePath = baseDir+new Date().getTime()+"_"+ Objects.requireNonNull(multipartFile.getOriginalFilename()).replaceAll(" ", "_").replaceAll("[/\\\\]", "_");
        multipartFile.transferTo(new File(ApplicationPropertyConfig.IMAGE_SERVER_PATH+filePath));
        // With baseDir "img/", "my photo.png" and millis 1000, this returns
        // "img/1000_my_photo.png".
        return filePath;
    }

    public static void deleteFile(String filePath) {
        File file = new File(ApplicationPropertyConfig.IMAGE_SERVER_PATH + filePath);
        // A missing file is only logged; callers get no exception.
        if (!file.exists()) {
            logger.error("File not found: {}", filePath);
            return;
        }
        file.delete();
    }

    // Converts a Unix timestamp in seconds to a Date
    public static Date convertTimestamp(String timestamp){
        // For example, "1700" becomes 1700000 milliseconds; a non-numeric value throws
        // NumberFormatException.
        return timestamp == null ? null : new Date(Long.parseLong(timestamp)*1000);
    }

    public static String getBaseFileUrl(){
        // The trailing slash lets a relative path from addFile be appended directly.
        return ApplicationPropertyConfig.BACKEND_URL + "/public/file/";
    }
}
