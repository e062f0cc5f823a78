/*
 * Mutable pair of a part name's file name and bytes, written by ServerApi.multipart as one part.
 */
package com.bravano.vvportal.network.upload;

/**
 * One file sent as a multipart part: its file name and content.
 */
public class FileBytes {
    public String fileName;
    public byte[] data;

    public FileBytes(String fileName, byte[] data) {
        this.fileName = fileName;
        this.data = data;
    }
}
