/* Stand-in for the host platform's SDK, written for building and running this plug-in outside the host. */
package com.torneno.suiteapi.knowledge;

import com.torneno.suiteapi.common.exceptions.AppianStorageException;
import com.torneno.suiteapi.content.Content;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Document extends Content {
    private String extension;
    private Integer size;
    private Integer fileSystemId;
    private File file;

    public Document() {
    }

    public Document(Long parent, String name, String extension) {
        setParent(parent);
        setName(name);
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public void setFileSystemId(Integer fileSystemId) {
        this.fileSystemId = fileSystemId;
    }

    /** Set by the content store on the Documents that it hands out: the file of that version. */
    public void setFile(File file) {
        this.file = file;
    }

    public File accessAsReadOnlyFile() throws AppianStorageException {
        if (file == null) throw new AppianStorageException("document " + getId() + " has no stored file");
        return file;
    }

    public void write(InputStream content) throws IOException, AppianStorageException {
        Files.copy(content, accessAsReadOnlyFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
