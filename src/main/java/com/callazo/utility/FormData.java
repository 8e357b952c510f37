/*
 * Holds form fields as a list of Parameter, with files as FilePart entries whose value is the file
 * name. write streams the list as a multipart body and reads each file from disk at that moment;
 * HttpConnector.postRequest calls it with a fresh boundary.
 */
package com.callazo.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The fields and files of a multipart/form-data body.
 */
public class FormData extends ArrayList<Parameter> {

    /**
     * A file field: its value is the file name, its content the file's bytes.
     */
    static class FilePart extends Parameter {
        /**
         * Read only when the body is written, so the file must still exist then.
         */
        final File file;

        FilePart(String name, File file) {
            super(name, file.getName());
            this.file = file;
        }
    }

    public FormData() {
    }

    public FormData(List<Parameter> parameters) {
        super(parameters);
    }

    public void add(String name, String value) {
        add(new Parameter(name, value));
    }

    public void add(String name, File file) {
        add(new FilePart(name, file));
    }

    /**
     * @return the bytes of the values and files
     */
    public long getDataLength() {
        long length = 0;
        // Counts content bytes only, not part headers or boundaries, so it is less than the
        // written body; a file counts its size on disk now.
        for (Parameter p : this)
            length += p instanceof FilePart ? ((FilePart) p).file.length() : p.getValue().getBytes(StandardCharsets.UTF_8).length;
        return length;
    }

    /**
     * @return the value of the first field of this name, or null
     */
    public String getParameter(String name) {
        // A file field matches too and gives its file name.
        for (Parameter p : this)
            if (p.getName().equals(name))
                return p.getValue();
        return null;
    }

    void write(OutputStream out, String boundary) throws IOException {
        for (Parameter p : this) {
            // Each part is "--boundary", its headers, a blank line, the content and a CRLF; the
            // closing "--boundary--" line ends the body.
            StringBuilder head = new StringBuilder("--").append(boundary)
                    .append("\r\nContent-Disposition: form-data; name=\"").append(p.getName()).append('"');
            // File parts add a filename and a generic binary type, so the receiver treats them as
            // uploads.
            if (p instanceof FilePart)
                head.append("; filename=\"").append(p.getValue()).append("\"\r\nContent-Type: application/octet-stream");
            out.write(head.append("\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8));
            if (p instanceof FilePart) {
                try (InputStream in = new FileInputStream(((FilePart) p).file)) {
                    HttpConnector.copy(in, out);
                }
            } else {
                out.write(p.getValue().getBytes(StandardCharsets.UTF_8));
            }
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    }
}
