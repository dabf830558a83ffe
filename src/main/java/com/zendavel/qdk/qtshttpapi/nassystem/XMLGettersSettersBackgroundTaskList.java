/*
 * Collects background-task records from a SAX-style XML stream into a list of string maps, one map
 * per task element. parserStartElement opens a new map at each task element and notes when an info
 * element has been entered. parserEndElement copies the text of known child elements into the
 * current map, keyed by the element name, and adds the map to the list when the task element
 * closes. A storage_v2 element sets a flag that is copied into every task closed after it. Callers
 * read the result through getTaskList once parsing ends, and it stays null if no task element
 * appeared.
 */
package com.zendavel.qdk.qtshttpapi.nassystem;

import com.lanmetro.common.library.parser.QCL_BaseSaxXMLParser;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

public class XMLGettersSettersBackgroundTaskList implements QCL_BaseSaxXMLParser
{
    /**
     * Every put is guarded by this flag, so known elements outside a task are ignored; it is
     * cleared when a task closes.
     */
    private boolean inTask = false;
    /**
     * Set when an info element starts and cleared only when a task closes, so info-only fields are
     * kept only after an info element has opened inside the current task.
     */
    private boolean inInfo = false;

    /**
     * Counts task start elements and is read only for logging.
     */
    private int taskCount = 0;
    /**
     * The map being filled; each task start replaces it, so a task that never closes before the
     * next task start is never added.
     */
    private HashMap<String, Object> task = null;
    /**
     * Created on the first task start, so it is null until a task element has been seen.
     */
    private ArrayList<HashMap<String, Object>> taskList = null;
    /**
     * Holds across tasks: once storage_v2 reads "1", each later closed task gets storage_v2 "1"
     * until another storage_v2 element sets it false.
     */
    private boolean isStorageV2 = false;

    @Override
    public void parserStartElement(String uri, String localName, String qName, String attributes)
    {
        // Element names are matched case-insensitively here and in the end callback, so "TASK"
        // opens a record too.
        if(localName.equalsIgnoreCase("task"))
        {
            if(taskList == null)
            {
                taskList = new ArrayList<HashMap<String, Object>>();
            }
            inTask = true;
            task = new HashMap<String,Object>();
            taskCount++;
        }

        if(localName.equalsIgnoreCase("info")) {
            inInfo = true;
        }
    } // end startElement


    @Override
    public void parserEndElement(String uri, String endElement, String qName, String elementValue) {
        // An element with null text is skipped entirely, and that includes a closing task element,
        // which is then not added.
        if (elementValue == null || endElement == null)
            return;

        // This check sits outside the else-if chain below; any value other than "1", such as "0"
        // or "", sets the flag false.
        if (endElement.equalsIgnoreCase("storage_v2")) {
            if(elementValue != null && elementValue.equals("1")) {
                setStorageV2(true);
            }
            else {
                setStorageV2(false);
            }
        }

        // Each branch stores the raw text under a fixed key, so a repeated element within one task
        // overwrites the earlier value.
        if (endElement.equalsIgnoreCase("type")) {
            if (inTask) {
                task.put("type", elementValue);
            }
        } else if (endElement.equalsIgnoreCase("name")) {
            if (inTask) {
                task.put("name", elementValue);
            }
        } else if (endElement.equalsIgnoreCase("status")) {
            if (inTask) {
                task.put("status", elementValue);
            }
        } else if (endElement.equalsIgnoreCase("progress")) {
            if (inTask) {
                task.put("progress", elementValue);
            }
        } else if (endElement.equalsIgnoreCase("jobID")) {
            if (inTask) {
                task.put("jobID", elementValue);
            }
        } else if (endElement.equalsIgnoreCase("job_statistic")) {
            if (inTask) {
                task.put("job_statistic", elementValue);
            }
        } else if (endElement.equalsIgnoreCase("uiGroup")) {
            if (inTask) {
                task.put("uiGroup", elementValue);
            }
        } else if (endElement.equalsIgnoreCase("info")) {
            DebugLog.log("elementValue = " + elementValue);
            if (inTask) {
                task.put("info", elementValue);
            }
        } else if (endElement.equalsIgnoreCase("pidError")) {
            // Keys in this group need both flags, so a pidError seen before any info start inside
            // the task is dropped.
            if (inTask && inInfo) {
                task.put("pidError", elementValue);
            }
        } else if (endElement.equalsIgnoreCase("job_retry")) {
            if (inTask && inInfo) {
                task.put("job_retry", elementValue);
            }
        } else if (endElement.equalsIgnoreCase("ml_gen_thumb_status")) {
            if (inTask) {
                task.put("ml_gen_thumb_status", elementValue);
            }
        } else if (endElement.equalsIgnoreCase("ml_svr_sleep")) {
            if (inTask && inInfo) {
                task.put("ml_svr_sleep", elementValue);
            }
        } else if (endElement.equalsIgnoreCase("statistic")) {
            if (inTask && inInfo) {
                task.put("statistic", elementValue);
            }
        } else if (endElement.equalsIgnoreCase("drive")) {
            if (inTask && inInfo) {
                task.put("drive", elementValue);
            }
        } else if (endElement.equalsIgnoreCase("enclosureID")) {
            if (inTask && inInfo) {
                task.put("enclosureID", elementValue);
            }
        } else if (endElement.equalsIgnoreCase("ml_gen_thumb_delay")) {
            if (inTask && inInfo) {
                task.put("ml_gen_thumb_delay", elementValue);
            }
        } else if (endElement.equalsIgnoreCase("thGen")) {
            if (inTask && inInfo) {
                task.put("thGen", elementValue);
            }
        } else if (endElement.equalsIgnoreCase("updateStatus")) {
            if (inTask && inInfo) {
                task.put("updateStatus", elementValue);
            }
        } else if (endElement.equalsIgnoreCase("stcode")) {
            if (inTask && inInfo) {
                task.put("stcode", elementValue);
            }
        } else if (endElement.equalsIgnoreCase("remain")) {
            if (inTask) {
                task.put("remain", elementValue);
            }
        } else if (endElement.equalsIgnoreCase("facility")) {
            if (inTask && inInfo) {
                task.put("facility", elementValue);
            }
        } else if (endElement.equalsIgnoreCase("user")) {
            if (inTask) {
                task.put("user", elementValue);
            }
        } else if (endElement.equalsIgnoreCase("ts_svr_status")) {
            if (inTask && inInfo) {
                task.put("ts_svr_status", elementValue);
            }
        } else if (endElement.equalsIgnoreCase("path")) {
            if (inTask && inInfo) {
                task.put("path", elementValue);
            }
        } else if (endElement.equalsIgnoreCase("className")) {
            if (inTask) {
                task.put("className", elementValue);
            }
        } else if (endElement.equalsIgnoreCase("internalName")) {
            if (inTask) {
                task.put("internalName", elementValue);
            }
        } else if (endElement.equalsIgnoreCase("task")) {
            if (inTask) {
                // The flag is read at close time, so the storage_v2 element only counts for this
                // task if it has already been parsed.
                if(isStorageV2()){
                    task.put("storage_v2","1");
                }
                // The current map is appended, and the next task start allocates a fresh one, so
                // listed tasks share no entries.
                taskList.add(task);
                inTask = false;
                inInfo = false;
                DebugLog.log("[BKTask] - task = " + task);
                DebugLog.log("taskCount = " + taskCount);
            }
        }
    }
    public ArrayList<HashMap<String, Object>> getTaskList() {
        return taskList;
    }

    /**
     * Later task elements append to the list given here, and a null list is replaced by a new one
     * on the next task start.
     */
    public void setTaskList(ArrayList<HashMap<String, Object>> taskList) {
        this.taskList = taskList;
    }

    public boolean isStorageV2() {
        return isStorageV2;
    }

    public void setStorageV2(boolean storageV2) {
        isStorageV2 = storageV2;
    }
}
