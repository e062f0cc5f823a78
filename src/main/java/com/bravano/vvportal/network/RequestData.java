/*
 * Plain holder passed from RequestParams to ServerApi. Its fields are public and mutable, so a
 * builder can fill params and files after construction.
 */
package com.bravano.vvportal.network;

import com.bravano.vvportal.network.upload.FileBytes;

import java.util.Map;

/**
 * A prepared request: params holds the X- headers and form fields that RequestParams builds, files
 * the multipart attachments keyed by part name. A null params means there is nothing to send.
 * body is a raw text body, used only when there are neither form fields nor files.
 */
public class RequestData {
    public String body;
    public Map<String, String> params;
    public Map<String, FileBytes> files;

    public RequestData(String body, Map<String, String> params, Map<String, FileBytes> files) {
        this.body = body;
        this.params = params;
        this.files = files;
    }

    /**
     * Replaces the reference only; the caller's map is not copied, so later changes to it show
     * through.
     */
    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public void setFiles(Map<String, FileBytes> files) {
        this.files = files;
    }
}
