package com.bridenix.file_transfer.model.dto;

/**
 * The storage's answer to an upload: the id under which the file can be fetched.
 */
public class StoreResponseDto {

    private String storageId;

    public String getStorageId() {
        return storageId;
    }
}
