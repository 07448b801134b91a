/*
 * Holds the pages of an audit form and their entered values in two parallel static lists, rebuilds
 * them from a previously submitted report for editing, and turns them back into a JSON report.
 * GenerateReport builds the customer section from the data set at index 0, an optional
 * identification page at index 1 and the comments of the last data set. It groups display pages by
 * form type through ExtractValues, saves a backup and a per-customer report file, logs a status,
 * then either uploads the report or closes the activity. SendLocalReport re-reads a saved report
 * file for batch upload and counts accepted uploads before refreshing the customer list.
 */
package com.ralvatec.pepsidrc;

import com.ralvatec.pepsidrc.Library.Animator;
import com.ralvatec.pepsidrc.Library.FileManager;
import com.ralvatec.pepsidrc.Library.ResponseListener;
import com.ralvatec.pepsidrc.Library.Support;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataCenter {
    //Data and Pages Variables
    public static ArrayList<HashMap> dataSets = new ArrayList<>();
    public static ArrayList<FormIdentifier> pages = new ArrayList<>();

    /**
     * Raised by one for each report the server accepts during a batch upload; once it reaches
     * localReportsTotal, the customer list is regenerated and the main loader hidden.
     */
    public static int localReportsCounter = 0;
    public static int localReportsTotal = 0;
    /**
     * True only after Prepare has rebuilt every page from a previous report without an exception;
     * a null report sets it back to false.
     */
    public static boolean editMode = false;

    //Prepares Previous Submitted Report for Editing
    public static void Prepare(JSONObject prevReport) {
        // A null report starts a fresh one. Otherwise pages are rebuilt in the order customer,
        // optional identification page, then displays, so indexes match what GenerateReport reads.
        // editMode turns true only after every step succeeds; a failure is logged and leaves
        // partly rebuilt lists with editMode unchanged.
        try {
            //Instantiate Data and Pages Array
            dataSets = new ArrayList<>();
            // Both lists are replaced rather than cleared, so any earlier reference to the old
            // lists keeps its old contents.
            pages = new ArrayList<>();

            // With a null report both lists stay empty, ready for pages to be added through
            // AddDataSet.
            if (prevReport == null)
                editMode = false;
            else {
                //Recover Data from Previous Report
                dataSets.add(new HashMap());
                // The intro page always takes index 0, which GenerateReport reads as the customer
                // data set.
                pages.add(new FormIdentifier(FormTypes.intro));

                //Continue Recovery of Customer Form
                HashMap customerDataSet = dataSets.get(0);
                // getJSONObject throws when customerForm is missing, so recovery stops here and
                // editMode keeps its value.
                JSONObject prevCustomerData = prevReport.getJSONObject("customerForm");

                // JSONObject.get throws on a missing key, so customerStatus and signPhoto must
                // both be present in the saved customer form.
                customerDataSet.put("customerStatus", prevCustomerData.get("customerStatus"));
                customerDataSet.put("signPhoto", prevCustomerData.get("signPhoto"));

                // getString throws when isNameCorrect is absent, which aborts the whole recovery;
                // an empty value means no identification page was saved.
                if (!Support.IsEmptyText(prevCustomerData.getString("isNameCorrect"))) {
                    // The identification page lands at index 1, the only place GenerateReport
                    // looks for it.
                    dataSets.add(new HashMap());
                    pages.add(new FormIdentifier(FormTypes.identification));

                    customerDataSet = dataSets.get(1);
                    customerDataSet.put("isNameCorrect", prevCustomerData.get("isNameCorrect"));
                    customerDataSet.put("correctName", prevCustomerData.get("correctName"));
                    customerDataSet.put("doorType", prevCustomerData.get("doorType"));
                    customerDataSet.put("hasStickerOnDoor", prevCustomerData.get("hasStickerOnDoor"));
                    customerDataSet.put("hasStickerPhoto", prevCustomerData.get("hasStickerPhoto"));
                }

                // Each RecoverDisplay call has its own try, so a bad display group is logged and
                // skipped while later groups are still recovered.
                JSONObject reportData = prevReport.getJSONObject("report");

                //Recover Display Data Sets
                RecoverDisplay(reportData,"Cooler",new String[]{"Pepsi","Coke","Pokka","Lacnor"},new int[]{FormTypes.pepsiCooler,FormTypes.cokeCooler,FormTypes.pokkaCooler,FormTypes.lacnorCooler});
                RecoverDisplay(reportData,"TradeChiller",new String[]{"All"},new int[]{FormTypes.tradeChiller});
                RecoverDisplay(reportData,"Stand",new String[]{"Pepsi","Coke"},new int[]{FormTypes.pepsiStands,FormTypes.cokeStands});
                RecoverDisplay(reportData,"beverageShelf",new String[]{"All"},new int[]{FormTypes.shelf});
                // Gondola is recovered before Floor, while ExtractValues reads Floor first; this
                // is harmless because extraction groups pages by type, not by position.
                RecoverDisplay(reportData,"Gondola",new String[]{"Pepsi","Coke","C2","Pokka","TopFruit","Lacnor"},new int[]{FormTypes.pepsiGondola,FormTypes.cokeGondola,FormTypes.c2Gondola,FormTypes.pokkaGondola,FormTypes.topFruitGondola,FormTypes.lacnorGondola});
                RecoverDisplay(reportData,"Floor",new String[]{"Pepsi","Aquafina","Coke","Arwa","Pokka","C2","TopFruit","Lacnor","Promotion"},new int[]{FormTypes.pepsiDisplay,FormTypes.aquafinaDisplay,FormTypes.cokeDisplay,FormTypes.arwaDisplay,FormTypes.pokkaDisplay,FormTypes.c2Display,FormTypes.topFruitDisplay,FormTypes.lacnorDisplay,FormTypes.promotion});

                //Mark All as Complete
                int length = pages.size();

                // Every rebuilt page, including the intro and identification pages, is flagged
                // complete.
                for (int a = 0; a < length; a++)
                    pages.get(a).complete = true;

                //Extract Comments
                FormManager.comment1Override = (String) prevCustomerData.get("comment1");
                FormManager.comment2Override = (String) prevCustomerData.get("comment2");
                FormManager.comment3Override = (String) prevCustomerData.get("comment3");

                //Extract Locations
                Intermediate.trueLatitude = prevCustomerData.getString("auditorLatitude");
                Intermediate.trueLongitude = prevCustomerData.getString("auditorLongitude");
                Intermediate.locationDistance = prevCustomerData.getString("distance");

                // Reached only when every earlier step succeeded.
                editMode = true;
            }
        } catch (Exception e) {
            Support.Log("Data Center Preparation Failed: ", e.toString());
        }
    }

    //Recovers Sub-Display Data During Prepare Method
    private static void RecoverDisplay(JSONObject data, String display, String[] subDisplays, int[] pageTypes) {
        try {
            // A report without this display group adds no pages.
            if (!data.has(display))
                return;

            JSONObject displayData = data.getJSONObject(display);

            for (int a = 0; a < subDisplays.length; a++) {
                // Guards against a subDisplays array longer than pageTypes; names beyond the last
                // page type are ignored.
                if (a >= pageTypes.length)
                    break;

                if (!displayData.has(subDisplays[a]))
                    continue;

                // getJSONArray throws when the entry is not an array, which ends recovery of the
                // rest of this group.
                JSONArray displayArray = displayData.getJSONArray(subDisplays[a]);
                int l = displayArray.length();
                JSONObject singleDataSet;
                HashMap singleAssocDataSet;
                Iterator keys;

                for (int b = 0; b < l; b++) {
                    singleDataSet = displayArray.getJSONObject(b);
                    // One page is created per array element, so an empty array adds nothing and
                    // three elements add three pages of the same type.
                    dataSets.add(new HashMap());
                    pages.add(new FormIdentifier(pageTypes[a]));

                    // The newly added map is the last one, because the page and data set were
                    // appended together just above.
                    singleAssocDataSet = dataSets.get(dataSets.size() - 1);
                    keys = singleDataSet.keys();

                    while (keys.hasNext()) {
                        String key = (String) keys.next();

                        // Values are stored as the JSON library returns them, not converted to
                        // strings; SubExtractValues later calls toString on each value.
                        singleAssocDataSet.put(key, singleDataSet.get(key));
                    }
                }

            }
        } catch (Exception e) {
            Support.Log("Display Recovery Failed: ", e.toString());
        }
    }

    public static void AddDataSet(int formType) {
        // The new page takes the next index in both lists, so its formId is the previous size of
        // the lists.
        dataSets.add(new HashMap());
        pages.add(new FormIdentifier(formType));
    }

    public static void RemoveDataSet(int formId) {
        // Removing by index shifts every later page down by one, so form ids held for later pages
        // refer to the next page after this call.
        dataSets.remove(formId);
        pages.remove(formId);
    }

    /**
     * Returns the stored value as text, or an empty string when the key is absent or the lookup
     * fails.
     */
    public static String FetchData(int formId, String key) {
        String data = "";

        try {
            // When the key is absent it is stored as an empty string, so it appears in the report
            // later even if the form never writes it; an index out of range throws, is logged, and
            // returns an empty string.
            if (dataSets.get(formId) != null && dataSets.get(formId).get(key) != null)
                data = dataSets.get(formId).get(key).toString();
            else if (dataSets.get(formId) != null)
                dataSets.get(formId).put(key, "");
        } catch (Exception e) {
            Support.Log("Data Center Fetch Failed: ", e.toString());
        }

        return data;
    }

    /**
     * Any exception from building the JSON, writing files or starting the send is caught below and
     * shown to the user as a single alert.
     */
    public static void GenerateReport(final boolean sendToServer) {
        boolean error = false;

        try {
            //Initialize Report Structure
            JSONObject report = new JSONObject();
            report.put("auditor", Intermediate.auditor);
            // getString throws when the customer object has no id, which ends generation through
            // the outer catch.
            report.put("customer", Intermediate.customer.getString("id"));

            JSONObject customerForm = new JSONObject();
            // The raw map is read as strings here; the values are put into the JSON report as they
            // are stored.
            HashMap<String, String> customerDataSet = dataSets.get(0);

            //Generate Customer Form
            customerForm.put("customer_id", Intermediate.customer.getString("id"));
            customerForm.put("customerStatus", customerDataSet.get("customerStatus"));
            customerForm.put("signPhoto", customerDataSet.get("signPhoto"));
            customerForm.put("customerLatitude", Intermediate.customer.getString("latitude"));
            customerForm.put("customerLongitude", Intermediate.customer.getString("longitude"));
            customerForm.put("auditorLatitude", Intermediate.trueLatitude);
            customerForm.put("auditorLongitude", Intermediate.trueLongitude);
            customerForm.put("distance", Intermediate.locationDistance);
            // The GPS-correction fields are always sent empty.
            customerForm.put("isGpsCorrect", "");
            customerForm.put("correctedLatitude", "");
            customerForm.put("correctedLongitude", "");

            Calendar c = Calendar.getInstance();
            // The month is not zero-padded while the day is, and the time pattern below pads none
            // of hours, minutes or seconds.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-dd");
            customerForm.put("date", sdf.format(c.getTime()));
            sdf = new SimpleDateFormat("H:m:s");
            // Date and time come from the same Calendar instance, so they describe one moment.
            customerForm.put("time", sdf.format(c.getTime()));

            // An identification page is detected only at index 1, matching the order Prepare and
            // the form flow use; otherwise its five fields are sent empty.
            if (pages.get(1).type == FormTypes.identification) {
                customerDataSet = dataSets.get(1);
                customerForm.put("isNameCorrect", customerDataSet.get("isNameCorrect"));
                customerForm.put("correctName", customerDataSet.get("correctName"));
                customerForm.put("doorType", customerDataSet.get("doorType"));
                customerForm.put("hasStickerOnDoor", customerDataSet.get("hasStickerOnDoor"));
                customerForm.put("hasStickerPhoto", customerDataSet.get("hasStickerPhoto"));
            } else {
                customerForm.put("isNameCorrect", "");
                customerForm.put("correctName", "");
                customerForm.put("doorType", "");
                customerForm.put("hasStickerOnDoor", "");
                customerForm.put("hasStickerPhoto", "");
            }

            // Comments are read from the data set of the last page, whatever its type.
            customerDataSet = dataSets.get(dataSets.size() - 1);
            customerForm.put("comment1", customerDataSet.get("comment1"));
            customerForm.put("comment2", customerDataSet.get("comment2"));
            customerForm.put("comment3", customerDataSet.get("comment3"));

            report.put("customerForm", customerForm);

            // ExtractValues adds a display group only when at least one page of that group exists.
            report.put("report", ExtractValues());

            // The form loader is shown before the file writes; each later path either hides it
            // through the error branch, hides it from a send callback, or closes the activity.
            Animator.FadeIn(Form.loader, Animator.normalDuration);

            try {
                String reportData = report.toString();
                sdf = new SimpleDateFormat("dd-M-yyyy H:m:s");

                //Backup copy of the report, named by customer and time
                FileManager.Write((Intermediate.customer.getString("customerName") + "_" + Intermediate.customer.getString("customerNumber") + "_" + sdf.format(c.getTime())).replace(" ", "_"), Intermediate.backupsDirectory, reportData);

                //Writes Report to File System with name generated using GenerateReportName()
                FileManager.Write(GenerateReportName(), Intermediate.reportsDirectory, reportData);

                // Status 2 is logged only after both writes succeed; status 1 is logged once the
                // server accepts the report.
                AddToLog(Intermediate.customer, 2);

                if (sendToServer)
                    SendReport(reportData);
                else
                    EndReport();
            } catch (Exception e) {
                error = true;
                Support.Log("Report File Storage Failed: ", e.toString());
            }
        } catch (Exception e) {
            error = true;
            Support.Log("Report Generation Failed: ", e.toString());
        }

        if (error) {
            // Shown once even if both the inner and outer steps failed, because both only set the
            // same flag.
            Support.Alert("Failed to Generate Report\nPlease try again at a later time");
            HideLoader();
        }
    }

    private static void SendReport(String reportData) {
        SendReport(Intermediate.customer, reportData, false);
    }

    private static void SendReport(String reportData, boolean mainCall) {
        // Both overloads send for the current customer as a form submission, not a batch upload.
        SendReport(Intermediate.customer, reportData, false);
    }

    /**
     * mainCall true marks a batch upload started by SendLocalReport, which uses the main loader
     * and the report counter; false marks a single form submission, which ends the activity after
     * success.
     */
    private static void SendReport(final JSONObject customer, final String reportData, final boolean mainCall) {
        try {
            if (Support.CheckConnectivity()) {
                Support.ServerPOST(
                        "huga/buga?XDEBUG_SESSION_START=14",
                        new String[]{"report"},
                        new String[]{reportData},
                        new ResponseListener() {
                            @Override
                            public void Response(String response) {
                                try {
                                    // Only form submissions hide the form loader here; batch
                                    // uploads hide the main loader once all reports are accepted,
                                    // or on any failure.
                                    if (!mainCall)
                                        HideLoader();

                                    if (!Support.IsEmptyText(response)) {
                                        JSONObject responseJSON = new JSONObject(response);
                                        Support.Log("Response:", response);

                                        // Only a reply whose status field equals 1 counts as
                                        // accepted; any other value raises the rejection alert,
                                        // and a missing status field throws and reaches the catch
                                        // below.
                                        if (responseJSON.getInt("status") == 1) {
                                            AddToLog(customer, 1);
                                            customer.put("status", 1);

                                            if (mainCall) {
                                                // The counter rises once per accepted batch report;
                                                // for example with a total of 3, the third
                                                // acceptance regenerates the customer list and hides
                                                // the main loader.
                                                localReportsCounter++;

                                                if (localReportsCounter >= localReportsTotal) {
                                                    Main.GenerateCustomers();
                                                    HideLoader(true);
                                                }
                                            } else
                                                EndReport();
                                        } else {
                                            Support.Alert("Report Rejected From Server\nPlease try again later");
                                            if (mainCall)
                                                HideLoader(true);
                                        }
                                    } else {
                                        Support.Alert("Server Did Not Respond\nPlease try again later");
                                        if (mainCall)
                                            HideLoader(true);
                                    }
                                } catch (Exception e) {
                                    Support.Log("Report Transmission Reply Failed: ", e.toString());
                                    Support.Alert("Report Submission Failed\nPlease try again later");
                                    if (mainCall)
                                        HideLoader(true);
                                }
                            }
                        },
                        new ResponseListener() {
                            @Override
                            public void Response(String error) {
                                try {
                                    // The loader hidden matches the caller: the main loader for a
                                    // batch upload, the form loader otherwise.
                                    HideLoader(mainCall);

                                    // The text passed to this listener is appended to the alert
                                    // after a blank line.
                                    Support.Alert("Report Transmission Failed from Server\nPlease try again later\n\n" + error);
                                } catch (Exception e) {
                                    Support.Log("Volley Error Capture Failed: ", e.toString());
                                    Support.Alert("A Communication Error has Occurred\nPlease try again later");
                                }
                            }
                        }
                );
            } else {
                Support.Alert("No Internet Connection\nPlease try again later");
                // This path always hides the form loader.
                HideLoader();
            }
        } catch (Exception e) {
            Support.Log("Report Transmission Failed: ", e.toString());
            Support.Alert("Failed to Send Report\nPlease Check your Internet Connection and try again");
            HideLoader();
        }
    }

    public static void SendLocalReport(JSONObject customer) {
        boolean error = false;

        try {
            if (Support.CheckConnectivity()) {
                // The report is looked up by the same customer-number file name that
                // GenerateReport wrote.
                String localReport = FileManager.Read(GenerateReportName(customer), Intermediate.reportsDirectory);

                // An empty or missing file sets the error flag, so the user gets a single alert
                // and the main loader is hidden.
                if (Support.IsEmptyText(localReport))
                    error = true;
                else
                    SendReport(customer, localReport, true);
            } else {
                Support.Alert("No internet Connectivity\nPlease try again later");
                // This branch alerts and hides the loader itself without setting the error flag,
                // so only one alert is shown.
                HideLoader(true);
            }
        } catch (Exception e) {
            Support.Log("Local Report Sending Failed: ", e.toString());
            error = true;
        }

        if (error) {
            Support.Alert("Unable to Send Local Report\nPlease try again later");
            HideLoader(true);
        }
    }

    private static String GenerateReportName() {
        return GenerateReportName(null);
    }

    /**
     * For example, a customerNumber of 1042 gives customer-1042; a customer without that field
     * logs the failure and yields an empty name.
     */
    public static String GenerateReportName(JSONObject customer) {
        String name = "";
        // A null argument falls back to the customer currently being audited.
        if (customer == null)
            customer = Intermediate.customer;

        try {
            name = "customer-" + customer.getString("customerNumber");
        } catch (Exception e) {
            Support.Log("Report Name Generation Failed: ", e.toString());
        }

        return name;
    }

    private static void EndReport() {
        // Both flags are set before finish so that code reading them after the activity closes
        // sees the return request.
        Intermediate.returnToMain = true;
        Intermediate.returning = true;
        Support.activity.finish();
    }

    private static void AddToLog(JSONObject data, int status) {
        try {
            //Fetches Existing Logs File from File System
            String logs = FileManager.Read("logs", Intermediate.dataDirectory);
            JSONArray logsJSON;

            //If Not Empty: Creates New Array using Content
            if (!Support.IsEmptyText(logs))
                logsJSON = new JSONArray(logs);
            else
                logsJSON = new JSONArray();

            JSONObject singleLog = new JSONObject();
            singleLog.put("id", data.getString("customerNumber"));
            singleLog.put("status", status);

            // Each call appends a new entry, so the same customer can appear several times, once
            // per recorded status.
            logsJSON.put(singleLog);

            FileManager.Write("logs", Intermediate.dataDirectory, logsJSON.toString());

            // The status is set on the customer object only after the log file is written; if any
            // earlier step throws, the object keeps its old status.
            data.put("status", status);
        } catch (Exception e) {
            Support.Log("Status Update Failed: ", e.toString());
        }
    }

    /**
     * Produces an object keyed by group name, each holding arrays keyed by sub-display name;
     * groups and sub-displays with no pages are left out.
     */
    public static JSONObject ExtractValues() {
        JSONObject report = new JSONObject();

        SubExtractValues(report, "Cooler", new int[]{FormTypes.pepsiCooler, FormTypes.cokeCooler, FormTypes.pokkaCooler, FormTypes.lacnorCooler}, new String[]{"Pepsi", "Coke", "Pokka", "Lacnor"});
        SubExtractValues(report, "TradeChiller", new int[]{FormTypes.tradeChiller}, new String[]{"All"});
        SubExtractValues(report, "Stand", new int[]{FormTypes.pepsiStands, FormTypes.cokeStands}, new String[]{"Pepsi", "Coke"});
        SubExtractValues(report, "beverageShelf", new int[]{FormTypes.shelf}, new String[]{"All"});

        SubExtractValues(report, "Floor", new int[]{FormTypes.pepsiDisplay, FormTypes.aquafinaDisplay, FormTypes.cokeDisplay, FormTypes.arwaDisplay, FormTypes.pokkaDisplay, FormTypes.c2Display, FormTypes.topFruitDisplay, FormTypes.lacnorDisplay, FormTypes.promotion}, new String[]{"Pepsi", "Aquafina", "Coke", "Arwa", "Pokka", "C2", "TopFruit", "Lacnor", "Promotion"});
        SubExtractValues(report, "Gondola", new int[]{FormTypes.pepsiGondola, FormTypes.cokeGondola, FormTypes.c2Gondola, FormTypes.pokkaGondola, FormTypes.topFruitGondola, FormTypes.lacnorGondola}, new String[]{"Pepsi", "Coke", "C2", "Pokka", "TopFruit", "Lacnor"});

        return report;
    }

    private static void SubExtractValues(JSONObject report, String extractionName, int formTypes[], String reportName[]) {
        try {
            //Fetches Length Of Array
            int length = pages.size();

            // Skips the whole group, so no empty group object is written, when no page of any of
            // its types exists.
            int rangeExistence = ContainsTypes(formTypes);
            if (rangeExistence < 0)
                return;

            JSONObject set = new JSONObject();
            for (int h = 0; h < formTypes.length; h++) {
                // For example, with pages intro, pepsiCooler, cokeCooler and pepsiCooler, the
                // Cooler group becomes Pepsi holding data sets 1 and 3, and Coke holding data set
                // 2; Pokka and Lacnor are left out.
                int typeExistence = ContainsTypes(new int[]{formTypes[h]});
                if (typeExistence >= 0) {
                    JSONArray list = new JSONArray();

                    //Iterates Through Each Value In Pages
                    for (int a = 0; a < length; a++) {
                        //If Page Type is Desired Type
                        if (pages.get(a).type == formTypes[h]) {
                            //Constructs Single Report
                            JSONObject singleSubData = new JSONObject();
                            // Data set a belongs to page a because the two lists are kept in step.
                            Iterator it = dataSets.get(a).entrySet().iterator();

                            while (it.hasNext()) {
                                Map.Entry pair = (Map.Entry) it.next();
                                // Every value is written as text, whatever type it was stored as.
                                singleSubData.put(pair.getKey().toString(), pair.getValue().toString());
                            }

                            list.put(singleSubData);
                        }
                    }

                    set.put(reportName[h], list);
                }
            }

            report.put(extractionName, set);
        } catch (Exception e) {
            Support.Log("Report Value Extraction Failed: ", e.toString());
        }
    }

    //Returns the index of the first page from index 1 on whose type is allowed, or -1
    private static int ContainsTypes(int[] typesAllowed) {
        // Stays -1 when no page from index 1 onward has an allowed type.
        int pageExistence = -1;

        boolean found = false;

        //Iterates Through Pages Array
        int length = pages.size();
        // Starts at 1: without an identification page, a display page sits at index 1.
        for (int f = 1; f < length; f++) {
            // The outer loop stops at the page after the first match, so the returned index is
            // that first match.
            if (found)
                break;
            else {
                //Form Page Description
                FormIdentifier singleFormDesc = pages.get(f);

                for (int h = 0; h < typesAllowed.length; h++) {
                    //Checks Type Of Single Form Page
                    if (singleFormDesc.type == typesAllowed[h]) {
                        found = true;
                        break;
                    }
                }

                if (found)
                    pageExistence = f;
            }
        }

        return pageExistence;
    }

    private static void HideLoader() {
        HideLoader(false);
    }

    private static void HideLoader(final boolean mainCall) {
        // Each call starts a new Timer whose task runs after one normalDuration on that timer's
        // thread, then ends the timer.
        final Timer timer = new Timer();
        // The delay is one normalDuration, the same length used by the fade-in in GenerateReport.
        timer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        try {
                            // Chooses between the main screen loader and the form loader; both
                            // fade out over one normalDuration.
                            if (mainCall)
                                Animator.FadeOut(Main.loader, Animator.normalDuration);
                            else
                                Animator.FadeOut(Form.loader, Animator.normalDuration);
                        } catch (Exception e) {
                            Support.Log("Form Loader Hide Failed: ", e.toString());
                        }
                    }
                },
                Animator.normalDuration
        );
    }
}
