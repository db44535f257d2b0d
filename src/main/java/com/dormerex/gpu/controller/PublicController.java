/*
 * Serves stored files by id under /public. The id is looked up in FileLocationRepository to get a
 * stored path, which is appended to the configured image server path to find the file on disk. The
 * response streams that file with its length and a content type detected by
 * Files.probeContentType.
 */
package com.dormerex.gpu.controller;

import com.dormerex.gpu.config.ApplicationPropertyConfig;
import com.dormerex.gpu.repository.FileLocationRepository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/public")
public class PublicController {

    @Autowired
    FileLocationRepository fileLocationRepository;

    @ResponseBody
    @GetMapping("/file/{id}")
    public ResponseEntity<FileSystemResource> downloadFile(@PathVariable("id") String id) {
        // An id with no stored path gives null and a 404, the same response as a path that is
        // recorded but absent on disk.
        String filePath = fileLocationRepository.getPathById(id);
        if (filePath == null) {
            return ResponseEntity.notFound().build();
        }
        File file = new File(ApplicationPropertyConfig.IMAGE_SERVER_PATH+filePath);
        // Directories and missing files are both reported as not found.
        if (!file.exists() || !file.isFile()) {
            return ResponseEntity.notFound().build();
        }
        String mimeType;
        try {
            mimeType = Files.probeContentType(file.toPath());
        } catch (IOException e) {
            mimeType = "application/octet-stream"; // fallback
        }
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType(mimeType))
                .contentLength(file.length())
                .body(new FileSystemResource(file));
    }

}
