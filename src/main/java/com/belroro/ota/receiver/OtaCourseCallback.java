package com.belroro.ota.receiver;

/**
 * OTA升级流程的回调
 */
public interface OtaCourseCallback {

    /**
     * The step just taken ("digest_send", "start_cmd_req", "erase_new_sector_cmd",
     * "segment_data_packet", "image_integrity_check_req") or the result ("success", "failure").
     */
    void otaStatus(String status);

    /**
     * Share of the image sent, 0 to 100.
     */
    void percentage(int percent);
}
