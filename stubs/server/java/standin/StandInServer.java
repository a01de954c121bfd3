// Stand-in for the app's JSON server (no such server can be had here). It answers the calls the app
// makes (../shared/merlin-api.md) over loopback, keeps its state in memory, seeded from seed.json
// beside it, and computes every reply from that state.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

    private static final String REQUEST = "/api/request";
    private static final String WITH_TOKEN = REQUEST + "/token/";

    private final HttpServer http;
    private final String url;
    private final int companyId;
    private final JSONArray users, branches, types, dobs, tasks, docs, workflows;
    private final JSONArray reports = new JSONArray();
    private final JSONArray taskUpdates = new JSONArray();
    private final JSONArray notes = new JSONArray();
    private final JSONArray uploads = new JSONArray();
    private final JSONArray calls = new JSONArray();
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final Map<String, JSONObject> questions = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private int nextId = 700;

    /** Binds 127.0.0.1 on the given port (0 = a free one) and starts answering. */
    public StandInServer(int port) throws IOException, JSONException {
        JSONObject seed = new JSONObject(new String(resource("seed.json"), StandardCharsets.UTF_8));
        companyId = seed.getInt("company_id");
        users = seed.getJSONArray("users");
        branches = seed.getJSONArray("branches");
        types = seed.getJSONArray("dob_incident_types");
        dobs = seed.getJSONArray("dobs");
        tasks = seed.getJSONArray("tasks");
        docs = seed.getJSONArray("docs");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        workflows = expandWorkflows(seed.getJSONArray("workflows"));
        JSONArray seeded = seed.getJSONArray("reports");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject r = seeded.getJSONObject(i);
            JSONObject report = newReport(r.getInt("id"), r.getInt("workflow"), r.getInt("branch_id"), r.getInt("user_id"),
                    "", r.getLong("create_time"));
            JSONArray answers = r.getJSONArray("answers");
            for (int j = 0; j < answers.length(); j++) {
                JSONObject a = answers.getJSONObject(j);
                report.getJSONArray("details").put(detail(a.getInt("page"), a.getString("question_id"),
                        a.optString("answer_id"), a.optString("text_answer")));
            }
            reports.put(report);
        }
        http.createContext("/", this::exchange);
        http.start();
    }

    public String url() {
        return url;
    }

    public void stop() {
        http.stop(0);
    }

    /** A copy of everything the server holds, and the names of the calls it was sent, in order. */
    public synchronized JSONObject state() throws JSONException {
        JSONObject s = new JSONObject().put("dobs", dobs).put("tasks", tasks).put("task_updates", taskUpdates)
                .put("notes", notes).put("reports", reports).put("uploads", uploads).put("calls", calls);
        return new JSONObject(s.toString());
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in server listening on " + server.url());
    }

    private synchronized void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] reply;
        String type = "application/json; charset=utf-8";
        int code = 200;
        try {
            if ("GET".equals(ex.getRequestMethod())) {
                reply = file(path);
                type = path.endsWith(".pdf") ? "application/pdf" : "image/png";
                if (reply == null) {
                    code = 404;
                    reply = "not found".getBytes(StandardCharsets.UTF_8);
                    type = "text/plain";
                }
            } else {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // Base64.DEFAULT puts raw line breaks inside the upload's quoted string.
                JSONObject request = new JSONObject(body.replace("\n", "").replace("\r", ""));
                String token = path.startsWith(WITH_TOKEN) ? path.substring(WITH_TOKEN.length()) : null;
                JSONObject answer;
                if (token == null && !path.equals(REQUEST)) {
                    answer = error(404, "No such address " + path);
                } else {
                    answer = handle(token, request);
                }
                if (answer.has("login")) {
                    ex.getResponseHeaders().add("Set-Cookie", "session=" + answer.getJSONObject("login").getString("token") + "; Path=/");
                }
                reply = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            reply = ("{\"status\":400,\"message\":" + JSONObject.quote("Bad request: " + e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    private JSONObject handle(String token, JSONObject request) throws JSONException {
        String req = request.getString("req");
        calls.put(req);
        JSONObject args = request.optJSONObject(req.toLowerCase());
        if (args == null) {
            args = new JSONObject();
        }
        if (token == null) {
            return "LOGIN".equals(req) ? login(args) : error(400, "Log in first");
        }
        JSONObject user = tokens.get(token);
        if (user == null) {
            return error(401, "Unknown or expired token, please log in again");
        }
        switch (req) {
            case "getassetslist":
                return assets("branches".equals(args.optString("type")));
            case "geticons":
                return ok().put("geticons", new JSONObject().put("incidents", workflows));
            case "getincidentdata":
                return incidentData(args.getInt("incident_id"), args.optInt("limit", 50));
            case "createreport":
                return createReport(user, args.getJSONObject("IncidentReport"));
            case "savepage":
                return savePage(args);
            case "sendreport":
                return sendReport(args.getInt("id"));
            case "togglereportlock":
                return toggleLock(args.getInt("id"), args.getString("action"));
            case "uploadfile":
                return upload(user, args);
            case "updatetask":
                return updateTask(user, args);
            case "createnote":
                return createNote(user, args);
            case "createdob":
                return createDob(user, args);
            default:
                return error(400, "Unknown request " + req);
        }
    }

    private JSONObject login(JSONObject login) throws JSONException {
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("user").equals(login.optString("user")) && user.getString("password").equals(login.optString("password"))) {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, user);
                return ok().put("login", new JSONObject().put("token", token).put("user_id", user.getInt("id")));
            }
        }
        return error(401, "Incorrect user name or password");
    }

    private JSONObject assets(boolean branchesOnly) throws JSONException {
        JSONObject list = new JSONObject().put("branches", branches);
        if (branchesOnly) {
            return ok().put("getassetslist", list);
        }
        JSONArray docPaths = new JSONArray();
        JSONArray docTitles = new JSONArray();
        for (int i = 0; i < docs.length(); i++) {
            JSONObject doc = docs.getJSONObject(i);
            docPaths.put(new JSONObject().put("path", "/docs/" + doc.getString("file")).put("title", doc.getString("title")));
            docTitles.put(new JSONObject().put("id", doc.getInt("id")).put("title", doc.getString("title")));
        }
        JSONArray dobList = new JSONArray();
        for (int i = 0; i < dobs.length(); i++) {
            JSONObject d = dobs.getJSONObject(i);
            dobList.put(new JSONObject().put("id", d.getInt("id")).put("company_id", companyId)
                    .put("user_id", d.getInt("user_id")).put("branch_id", d.getInt("branch_id")).put("user", d.getString("user"))
                    .put("shift", d.getInt("shift")).put("dob_incident_type_id", d.getInt("dob_incident_type_id"))
                    .put("description", d.getString("description")).put("occurance_time", d.getLong("occurance_time"))
                    .put("create_time", d.getLong("create_time")).put("update_time", d.optLong("update_time", d.getLong("create_time")))
                    .put("incident_report_id", 0).put("return_to_normal", 0)
                    .put("additional_information", d.getString("additional_information")).put("linked_to_other_report", 0));
        }
        list.put("docs", docTitles).put("dob_incident_types", types).put("dobs", dobList).put("tasks", tasks);
        return ok().put("docs", docPaths).put("getassetslist", list);
    }

    private JSONObject incidentData(int workflow, int limit) throws JSONException {
        JSONArray found = new JSONArray();
        for (int i = reports.length() - 1; i >= 0 && found.length() < limit; i--) {
            JSONObject r = reports.getJSONObject(i);
            if (r.getInt("incident_id") == workflow && r.getInt("deleted") == 0) {
                found.put(reportOut(r));
            }
        }
        return ok().put("getincidentdata", new JSONObject().put(String.valueOf(workflow), found));
    }

    private JSONObject createReport(JSONObject user, JSONObject r) throws JSONException {
        int workflow = r.getInt("incident_id");
        if (find(workflows, workflow) == null) {
            return error(400, "Unknown incident type " + workflow);
        }
        if (find(branches, r.getInt("branch_id")) == null) {
            return error(400, "Choose a location");
        }
        JSONObject report = newReport(nextId++, workflow, r.getInt("branch_id"), user.getInt("id"),
                r.optString("incident_time"), now());
        reports.put(report);
        JSONObject out = new JSONObject();
        for (String key : new String[]{"return_to_normal", "company_id", "branch_id", "incident_id", "incident_time", "owner_id",
                "user_id", "incident_report_group_id", "locked", "locked_timestamp", "id"}) {
            out.put(key, report.get(key));
        }
        return ok().put("createreport", out);
    }

    private JSONObject savePage(JSONObject args) throws JSONException {
        JSONObject report = find(reports, args.getInt("id"));
        if (report == null) {
            return error(404, "No report " + args.get("id"));
        }
        int page = args.getInt("page");
        JSONObject answers = args.getJSONObject("IncidentReportDetail");
        JSONArray kept = new JSONArray();
        JSONArray details = report.getJSONArray("details");
        for (int i = 0; i < details.length(); i++) {
            if (details.getJSONObject(i).getInt("page") != page) {
                kept.put(details.getJSONObject(i));
            }
        }
        JSONObject ids = answers.getJSONArray("answer_id").getJSONObject(0);
        for (Iterator<String> it = ids.keys(); it.hasNext(); ) {
            String question = it.next();
            kept.put(detail(page, question, ids.getString(question), ""));
        }
        JSONObject texts = answers.getJSONArray("text_answer").getJSONObject(0);
        for (Iterator<String> it = texts.keys(); it.hasNext(); ) {
            String question = it.next();
            kept.put(detail(page, question, "", texts.getString(question)));
        }
        report.put("details", kept).put("update_time", now());
        return ok();
    }

    private JSONObject sendReport(int id) throws JSONException {
        JSONObject report = find(reports, id);
        if (report == null) {
            return error(404, "No report " + id);
        }
        report.put("sent_status", 1).put("sent_time", now()).put("report_status", 1);
        return ok();
    }

    private JSONObject toggleLock(int id, String action) throws JSONException {
        JSONObject report = find(reports, id);
        if (report == null) {
            return error(404, "No report " + id);
        }
        report.put("locked", "lock".equals(action) ? 1 : 0).put("locked_timestamp", now());
        return ok();
    }

    private JSONObject upload(JSONObject user, JSONObject args) throws JSONException {
        JSONObject record = new JSONObject().put("filename", args.getString("filename")).put("user_id", user.getInt("id"));
        if (args.has("dob_id")) {
            if (find(dobs, args.getInt("dob_id")) == null) {
                return error(404, "No day book entry " + args.get("dob_id"));
            }
            record.put("dob_id", args.getInt("dob_id"));
        } else {
            if (find(reports, args.getInt("incident_report_id")) == null) {
                return error(404, "No report " + args.get("incident_report_id"));
            }
            record.put("incident_report_id", args.getInt("incident_report_id"));
        }
        String data = args.getString("base64string");
        byte[] image = Base64.getDecoder().decode(data.substring(data.indexOf(',') + 1));
        images.put(args.getString("filename"), image);
        uploads.put(record.put("bytes", image.length));
        return ok().put("uploadfile", new JSONObject().put("filename", args.getString("filename")));
    }

    private JSONObject updateTask(JSONObject user, JSONObject args) throws JSONException {
        String id = args.optString("id");
        String taskId = args.optString("task_id");
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            if (id.length() > 0 ? task.getString("id").equals(id) : task.getString("task_id").equals(taskId)) {
                long completed = args.optLong("completed_time");
                taskUpdates.put(new JSONObject().put("id", task.getString("id")).put("completed_time", completed)
                        .put("comment", args.optString("comment")).put("user_id", user.getInt("id")));
                if (completed > 0) {
                    tasks.remove(i);
                }
                return ok();
            }
        }
        return error(404, "No such task");
    }

    private JSONObject createNote(JSONObject user, JSONObject args) throws JSONException {
        if (find(dobs, args.getInt("dob_id")) == null) {
            return error(404, "No day book entry " + args.get("dob_id"));
        }
        notes.put(new JSONObject().put("dob_id", args.getInt("dob_id")).put("note", args.getString("note")).put("user_id", user.getInt("id")));
        return ok();
    }

    private JSONObject createDob(JSONObject user, JSONObject args) throws JSONException {
        if (args.optString("description").trim().isEmpty()) {
            return ok().put("createdob", new JSONObject().put("validationErrors",
                    new JSONObject().put("description", new JSONArray().put("Description cannot be blank."))));
        }
        if (find(branches, args.getInt("branch_id")) == null || find(types, args.getInt("dob_incident_type_id")) == null) {
            return error(400, "Unknown branch or incident type");
        }
        int id = nextId++;
        dobs.put(new JSONObject().put("id", id).put("branch_id", args.getInt("branch_id")).put("user_id", user.getInt("id"))
                .put("user", args.getString("user")).put("shift", args.getInt("shift"))
                .put("dob_incident_type_id", args.getInt("dob_incident_type_id")).put("description", args.getString("description"))
                .put("additional_information", args.optString("additional_information"))
                .put("occurance_time", args.getLong("occurance_time")).put("create_time", now()));
        return ok().put("createdob", new JSONObject().put("id", id));
    }

    private JSONObject newReport(int id, int workflow, int branch, int user, String incidentTime, long created) throws JSONException {
        return new JSONObject().put("id", id).put("incident_id", workflow).put("branch_id", branch).put("company_id", companyId)
                .put("user_id", user).put("owner_id", user).put("incident_report_group_id", 1).put("incident_time", incidentTime)
                .put("create_time", created).put("update_time", created).put("return_to_normal", 0).put("report_status", 0)
                .put("sent_status", 0).put("sent_time", 0).put("locked", 0).put("locked_timestamp", 0).put("deleted", 0)
                .put("details", new JSONArray());
    }

    private static JSONObject detail(int page, String question, String answerId, String text) throws JSONException {
        return new JSONObject().put("page", page).put("question_id", question).put("answer_id", answerId).put("text_answer", text);
    }

    /** A report as getincidentdata gives it: every value of a detail is a string. */
    private JSONObject reportOut(JSONObject r) throws JSONException {
        JSONObject out = new JSONObject(r.toString());
        out.put("parent_report_id", 0).put("brief_description", "").put("primary_alert_id", 0).put("signoff_status", 0)
                .put("tutorial", 0).put("complete_time", 0);
        JSONArray details = new JSONArray();
        JSONArray saved = r.getJSONArray("details");
        for (int i = 0; i < saved.length(); i++) {
            JSONObject d = saved.getJSONObject(i);
            JSONObject q = questions.get(d.getString("question_id"));
            JSONObject o = new JSONObject().put("id", String.valueOf(r.getInt("id") * 100 + i))
                    .put("incident_report_id", String.valueOf(r.getInt("id"))).put("user_id", String.valueOf(r.getInt("user_id")))
                    .put("question_id", d.getString("question_id")).put("answer_id", d.getString("answer_id"))
                    .put("text_answer", d.getString("text_answer")).put("page_number", String.valueOf(d.getInt("page")))
                    .put("child_incident_report", "0").put("sla_reminder_sent", "0").put("smart_notification_sent", "0")
                    .put("create_time", String.valueOf(r.getLong("update_time"))).put("update_time", String.valueOf(r.getLong("update_time")))
                    .put("incident_report_group_id", "1").put("status", "1");
            for (String key : new String[]{"title", "hint", "decision_question", "required", "question_type",
                    "hide_from_report_summary", "calculation_type", "calculation_formula"}) {
                o.put(key, q == null ? "" : q.getString(key));
            }
            details.put(o);
        }
        return out.put("details", details);
    }

    /** The seed's short workflows, filled out as geticons gives them, with the mapping made from each answer's branch. */
    private JSONArray expandWorkflows(JSONArray seeded) throws JSONException {
        JSONArray out = new JSONArray();
        String time = "1764547200";
        int detailId = 800, mappingId = 900;
        for (int w = 0; w < seeded.length(); w++) {
            JSONObject s = seeded.getJSONObject(w);
            int id = s.getInt("id");
            JSONArray mapping = new JSONArray();
            JSONArray branchesOut = new JSONArray();
            JSONArray branchList = s.getJSONArray("branches");
            for (int b = 0; b < branchList.length(); b++) {
                JSONObject branch = branchList.getJSONObject(b);
                JSONArray details = new JSONArray();
                JSONArray parts = branch.getJSONArray("details");
                for (int d = 0; d < parts.length(); d++) {
                    JSONObject part = parts.getJSONObject(d);
                    JSONObject detail = new JSONObject().put("id", detailId++).put("flow_branch_id", branch.getInt("id"))
                            .put("position", d + 1).put("create_time", time).put("update_time", time)
                            .put("question_id", "").put("information_id", "");
                    if (part.has("question")) {
                        JSONObject q = part.getJSONObject("question");
                        String qid = q.getString("id");
                        JSONObject question = new JSONObject().put("id", qid).put("incident_report_group_id", "1")
                                .put("title", q.getString("title")).put("hint", q.optString("hint"))
                                .put("decision_question", q.optString("decision_question", "0")).put("required", q.optString("required", "0"))
                                .put("question_type", q.getString("question_type")).put("hide_from_report_summary", "0")
                                .put("calculation_type", q.optString("calculation_type")).put("calculation_formula", q.optString("calculation_formula"))
                                .put("status", "1").put("create_time", time).put("update_time", time);
                        JSONArray answers = new JSONArray();
                        JSONArray given = q.optJSONArray("answers");
                        for (int a = 0; given != null && a < given.length(); a++) {
                            JSONObject answer = given.getJSONObject(a);
                            answers.put(new JSONObject().put("id", answer.getString("id")).put("question_id", qid)
                                    .put("answer", answer.getString("answer")).put("hint", "").put("icon", "").put("user_id", "")
                                    .put("position", String.valueOf(a + 1)).put("status", "1").put("create_time", time).put("update_time", time));
                            if (answer.has("branch")) {
                                mapping.put(new JSONObject().put("id", mappingId++).put("incident_id", id).put("question_id", qid)
                                        .put("answer_id", answer.getString("id")).put("related_incident_id", "")
                                        .put("flow_branch_id", answer.getInt("branch")));
                            }
                        }
                        question.put("answers", answers);
                        questions.put(qid, question);
                        detail.put("question_id", qid).put("question", question);
                    } else {
                        JSONObject info = part.getJSONObject("information");
                        detail.put("information_id", info.getString("id")).put("information", new JSONObject()
                                .put("id", info.getString("id")).put("incident_report_group_id", "1").put("type", info.getString("type"))
                                .put("title", info.getString("title")).put("body", info.optString("body")).put("sop_id", "")
                                .put("create_time", time).put("update_time", time));
                    }
                    details.put(detail);
                }
                branchesOut.put(new JSONObject().put("id", branch.getInt("id")).put("incident_id", id).put("title", branch.getString("title"))
                        .put("is_start", b == 0 ? "1" : "0").put("is_end", "0").put("loop", "0").put("auto_send", "0")
                        .put("position", String.valueOf(b + 1)).put("create_time", time).put("update_time", time)
                        .put("details", details));
            }
            out.put(new JSONObject().put("id", id).put("company_id", companyId).put("incident_report_group_id", 1)
                    .put("title", s.getString("title")).put("introduction", "").put("brief_description_template", s.getString("brief_description_template"))
                    .put("primary_alert", 0).put("primary_alert_message_type", "").put("incident_category_id", 1)
                    .put("icon", url + "/icons/" + s.getString("icon")).put("sla_notification_period", "")
                    .put("enable_return_to_normal", 0).put("position", w + 1).put("status", 1).put("create_time", time)
                    .put("update_time", time).put("list_table_question_id", "").put("mapping", mapping).put("branches", branchesOut));
        }
        return out;
    }

    /** Docs and icons are served by path; the file names are those the seed gives. */
    private byte[] file(String path) throws IOException, JSONException {
        if (path.startsWith("/docs/")) {
            for (int i = 0; i < docs.length(); i++) {
                if (path.equals("/docs/" + docs.getJSONObject(i).getString("file"))) {
                    return resource(docs.getJSONObject(i).getString("file"));
                }
            }
        }
        if (path.startsWith("/icons/")) {
            for (int i = 0; i < workflows.length(); i++) {
                if (workflows.getJSONObject(i).getString("icon").equals(url + path)) {
                    return resource(path.substring("/icons/".length()));
                }
            }
        }
        return null;
    }

    private static JSONObject find(JSONArray list, int id) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getInt("id") == id) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", 200).put("message", "OK");
    }

    private static JSONObject error(int status, String message) throws JSONException {
        return new JSONObject().put("status", status).put("message", message);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("/" + name)) {
            if (in == null) {
                throw new IOException("missing " + name);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
