/*
 * Holds counts of completed and uncompleted tasks together with their total.
 */
package com.zendavel.qphoto.service.transfer_v2.componet;

public class TaskListSummary {
    int completeCount = 0;
    int uncompletedCount = 0;
    int totalCount = 0;

    public TaskListSummary(int uncompleted, int complete, int total) {
        completeCount = complete;
        uncompletedCount = uncompleted;
        totalCount = total;
    }

    /**
     * The total is derived from the two counts, for example un 3 and co 5 give 8, while the
     * three-argument form stores its total without checking it. Uncompleted comes first in both
     * constructors.
     */
    public TaskListSummary(int un, int co) {
        completeCount = co;
        uncompletedCount = un;
        totalCount = co + un;
    }


    public int getCompleteCount() {
        return completeCount;
    }

    public int getUncompletedCount() {
        return uncompletedCount;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
