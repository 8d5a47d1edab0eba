/*
 * Holds nine string values, each with a plain getter and setter and no validation or conversion.
 * Every field starts as null, and each getter returns exactly what its setter last stored.
 */
package com.syvavio.android.sva2.ui.option;

public class CamreaBroadcastInfo {
    /**
     * The accessor names copy the field names, underscores included, so renaming a field also
     * changes the names of its getter and setter.
     */
    private String book_broadcast_id_result;
    private String book_email_result;
    private String book_play_addr_result;
    /**
     * Unlike the other book_ fields next to it, this one has no _result suffix, and its accessors
     * follow it as written.
     */
    private String book_rtsp_push_addr;
    private String book_stream_id_result;
    private String command;
    /**
     * Times are kept as plain strings. Nothing here parses them or checks their format, so
     * comparing start_time with end_time is left to the caller.
     */
    private String end_time;
    private String message;
    private String start_time;


    public String getBook_broadcast_id_result() {
        return book_broadcast_id_result;
    }

    public void setBook_broadcast_id_result(String book_broadcast_id_result) {
        this.book_broadcast_id_result = book_broadcast_id_result;
    }

    public String getBook_email_result() {
        return book_email_result;
    }

    public void setBook_email_result(String book_email_result) {
        this.book_email_result = book_email_result;
    }

    public String getBook_play_addr_result() {
        return book_play_addr_result;
    }

    public void setBook_play_addr_result(String book_play_addr_result) {
        this.book_play_addr_result = book_play_addr_result;
    }

    public String getBook_rtsp_push_addr() {
        return book_rtsp_push_addr;
    }

    public void setBook_rtsp_push_addr(String book_rtsp_push_addr) {
        this.book_rtsp_push_addr = book_rtsp_push_addr;
    }

    public String getBook_stream_id_result() {
        return book_stream_id_result;
    }

    public void setBook_stream_id_result(String book_stream_id_result) {
        this.book_stream_id_result = book_stream_id_result;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }
    
  

}
