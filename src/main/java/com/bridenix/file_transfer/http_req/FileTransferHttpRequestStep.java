/*
 * Stages of a file transfer, written into callback names to route responses.
 */
package com.bridenix.file_transfer.http_req;

public enum FileTransferHttpRequestStep {

    GET_AUTHORIZATION,
    UPLOAD_FILE,

    DOWNLOAD_FILE,
    SEND_ACK

}
