package com.norlelio.task.services;

import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.web.TaskActionRequest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class of the services that accept file uploads (multipart/form-data
 * requests).  The request is parsed lazily, on the first call of
 * {@link #getFile(String)}, so that building a service for a JSON request does
 * not consume the request body.
 */
public abstract class AbstractMultipartFormService {
    private static final Logger LOGGER = LogManager.getLogger(AbstractMultipartFormService.class);
    
    private final TaskActionRequest request;
    // The file parts of the request by field name, null until parsed.
    private Map<String,FileItem> fileItems;
    
    public AbstractMultipartFormService(TaskActionRequest request) {
        this.request = request;
    }
    
    /**
     * Writes the uploaded file of the given form field to a temporary file
     * that keeps the original file name (and so its extension), and returns
     * it.  The file lives in a directory of its own under the work directory;
     * deleting the file also deletes that directory.
     * @param fieldName the name of the multipart form field.
     * @return the written file, or null if the request has no such file part.
     * @throws AdapterException
     * @throws BadRequestException if the request cannot be parsed as multipart form data.
     * @throws IOException if the file cannot be written.
     */
    protected File getFile(String fieldName) throws AdapterException, BadRequestException, IOException {
        // Created on every call; createDirectories does nothing when the directory already exists.
        File workDirectory = new File(request.getConfiguration().getDataDirectory(), "work");
        Files.createDirectories(workDirectory.toPath());
        
        // Parse the request the first time a file is asked for.
        if (fileItems == null) {
            DiskFileItemFactory factory = new DiskFileItemFactory();
            // Parts too large for memory are buffered in temporary files in the work directory.
            factory.setRepository(workDirectory);
            Map<String,FileItem> items = new LinkedHashMap<>();
            try {
                for (FileItem item : new ServletFileUpload(factory).parseRequest(request.getServletRequest())) {
                    // Only the first file part of each field name is kept. Form fields and later
                    // duplicates are deleted at once to release their storage.
                    if (!item.isFormField() && !items.containsKey(item.getFieldName())) {
                        items.put(item.getFieldName(), item);
                    } else {
                        item.delete();
                    }
                }
            } catch (FileUploadException e) {
                // Any parse failure becomes a BadRequestException carrying the parser's message.
                throw new BadRequestException("Unable to parse the multipart request: " + e.getMessage(), e);
            }
            // Assigned only after every part has been sorted, so a failed parse leaves the map
            // null.
            fileItems = items;
        }
        
        FileItem item = fileItems.get(fieldName);
        if (item == null) {
            return null;
        }
        
        // Keep only the last path segment of the name the client sent.
        String fileName = FilenameUtils.getName(item.getName());
        if (StringUtils.isBlank(fileName)) {
            fileName = fieldName;
        }
        
        // A fresh directory per upload lets the client's name be used as-is without clashing with
        // other uploads of the same name.
        File directory = Files.createTempDirectory(workDirectory.toPath(), "upload").toFile();
        File file = new UploadedFile(directory, fileName);
        try {
            item.write(file);
        } catch (Exception e) {
            file.delete();
            throw new IOException("Unable to write the uploaded \"" + fieldName + "\" file.", e);
        } finally {
            // The part's temporary storage is released whether or not the write succeeds.
            item.delete();
        }
        LOGGER.debug("Wrote the uploaded \"" + fieldName + "\" file to " + file.getAbsolutePath() + ".");
        return file;
    }
    
    /**
     * A file in a temporary directory of its own, which is removed with the file.
     */
    private static class UploadedFile extends File {
        UploadedFile(File directory, String name) {
            super(directory, name);
        }
        
        @Override
        public boolean delete() {
            boolean deleted = super.delete();
            // Removing a directory succeeds only when it is empty, and its result is ignored. The
            // return value reflects the file alone.
            getParentFile().delete();
            return deleted;
        }
    }
}
