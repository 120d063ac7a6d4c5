/*
 * One pickup request's status code, server message and stage dates.
 */
package ca.caltedor.meescan;

import java.util.Date;

public class CurbsideStatus {
    int status;
    String message;
    Date submittedDate;
    Date readyDate;
    Date pickupDate;
    Date completedDate;
    Date cancelledDate;

    public CurbsideStatus(int status) {
        this.status = status;
    }
}
