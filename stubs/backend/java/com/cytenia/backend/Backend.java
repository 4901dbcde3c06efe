/*
 * A stand-in for the app's backend servlets (LoginCont, RegCont, LicenseCont, QuesCont, ExamCont,
 * ResultCont, ReportCont, PmntCont); it is NOT the real backend. A small in-memory HTTP server on
 * 127.0.0.1 that answers the rows of PROTOCOL.md from the data under /backend/ on the class path.
 * OTPs and new passwords are "sent" by printing them to stdout.
 */
package com.cytenia.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Executors;

import org.json.*;

public final class Backend {
    private static final String DATA = "/backend/";
    private static final Random RANDOM = new Random();
    private static final Map<Integer, Applicant> APPLICANTS = new LinkedHashMap<Integer, Applicant>();
    private static JSONObject data;
    private static HttpServer server;
    private static String url;

    private static final class Applicant {
        int id, licenseType, langId, paidExams, maxExams;
        String name, email, password, countryCode, phone, otp;
        boolean verified;
        final List<Trial> trials = new ArrayList<Trial>();
    }

    private static final class Trial {
        int code, number, percent;
        boolean graded, pass;
        final List<Integer> questions = new ArrayList<Integer>();
        final Map<Integer, Integer> answers = new HashMap<Integer, Integer>();
    }

    /** An unknown applicant or a wrong login: answered with error_code 100. */
    private static final class Unknown extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /** Loads the data and starts the server once; sets and returns the property drivingapp.server. */
    public static synchronized String start() {
        if (url != null) {
            return url;
        }
        load();
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            server.createContext("/", Backend::serve);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            }));
            // The server's dispatcher thread takes its daemon flag from the thread that starts it.
            Thread starter = new Thread(server::start, "backend-stand-in-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("backend stand-in could not start", e);
        }
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("drivingapp.server", url);
        return url;
    }

    /** Reloads all applicants (dropping their trials and OTPs) from the shipped data. */
    public static synchronized void reset() {
        load();
    }

    /** The last OTP sent to that applicant, or null. */
    public static String otpOf(String email) {
        synchronized (Backend.class) {
            Applicant a = byEmail(email);
            return a == null ? null : a.otp;
        }
    }

    /** That applicant's current password, or null. */
    public static String passwordOf(String email) {
        synchronized (Backend.class) {
            Applicant a = byEmail(email);
            return a == null ? null : a.password;
        }
    }

    private static void load() {
        try {
            data = new JSONObject(new String(resource("data.json"), StandardCharsets.UTF_8));
            APPLICANTS.clear();
            JSONArray list = data.getJSONArray("applicants");
            for (int i = 0; i < list.length(); i++) {
                JSONObject j = list.getJSONObject(i);
                Applicant a = new Applicant();
                a.id = j.getInt("id");
                a.name = j.getString("name");
                a.email = j.getString("email");
                a.password = j.getString("password");
                a.countryCode = j.getString("countryCode");
                a.phone = j.getString("phone");
                a.licenseType = j.getInt("licenseType");
                a.langId = j.getInt("langId");
                a.verified = j.getBoolean("verified");
                a.paidExams = j.getInt("paidExams");
                a.maxExams = j.getInt("maxExams");
                APPLICANTS.put(a.id, a);
            }
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("backend stand-in data unreadable", e);
        }
    }

    private static void serve(HttpExchange ex) throws IOException {
        try {
            String body = "POST".equals(ex.getRequestMethod())
                    ? new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)
                    : ex.getRequestURI().getRawQuery();
            Map<String, String> p = params(body);
            String servlet = ex.getRequestURI().getPath().substring(1);
            String action = p.get("action");
            Object answer;
            synchronized (Backend.class) {
                try {
                    answer = answer(servlet + "/" + action, p);
                } catch (Unknown e) {
                    answer = new JSONObject().put("error_code", 100);
                }
            }
            if (answer instanceof byte[]) {
                reply(ex, 200, "image".equals(action) ? "image/png" : "audio/wav", (byte[]) answer);
            } else if (answer == null) {
                reply(ex, 404, "text/plain", null);
            } else {
                reply(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | IOException | RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", null);
        } finally {
            ex.close();
        }
    }

    /** The JSON answer (or media bytes) of one request; null for 404 (unknown action, exam, trial). */
    private static Object answer(String call, Map<String, String> p)
            throws JSONException, IOException, Unknown {
        JSONObject out = new JSONObject();
        Applicant a;
        switch (call) {
        case "QuesCont/image":
        case "QuesCont/audio":
            JSONObject q = question(num(p, "id"));
            String kind = call.substring(call.indexOf('/') + 1);
            return q == null || !q.has(kind) ? null : resource(q.getString(kind));
        case "LicenseCont/GET_ALL_LICENSE_TYPES":
            return out.put("ALL_LICENSE_TYPES", pairs("licenseTypes", "licenseId", "name"))
                    .put("ALL_LANGUAGES", pairs("languages", "ID", "UI_NAME"));
        case "RegCont/register":
            return register(p);
        case "RegCont/verifyotp":
            a = applicant(p, "id");
            boolean valid = a.otp != null && a.otp.equals(trim(p.get("otp")));
            a.verified |= valid;
            return out.put("is_valid", valid);
        case "RegCont/FORGET_PASSWORD":
            a = known(byEmail(p.get("email")));
            a.password = newPassword();
            System.out.println("Mail to " + a.email + ": new password " + a.password);
            return out;
        case "RegCont/CHANGE_PASSWORD":
            a = applicant(p, "id");
            a.password = p.get("password") == null ? "" : p.get("password");
            return out;
        case "RegCont/UPDATE_BASICS":
            a = applicant(p, "id");
            if (nameOf("licenseTypes", num(p, "LIC_ID")) != null) {
                a.licenseType = num(p, "LIC_ID");
            }
            if (nameOf("languages", num(p, "LANG_ID")) != null) {
                a.langId = num(p, "LANG_ID");
            }
            return out;
        case "LoginCont/login":
            a = known(byEmail(p.get("email")));
            if (!a.password.equals(p.get("password"))) {
                throw new Unknown();
            }
            String licence = nameOf("licenseTypes", a.licenseType);
            return out.put("applicantId", a.id).put("user_name", a.name).put("isOTPVerified", a.verified)
                    .put("license_type", licence == null ? "" : licence).put("MAX_EXAMS", a.maxExams)
                    .put("LANG_ID", a.langId).put("PAID_EXAMS", a.paidExams);
        case "QuesCont/GET_NO_OF_GROUPS":
            applicant(p, "applicant_id");
            return out.put("GROUP_TYPES", pairs("groups", "GROUP_TYPE_ID", "GROUP_TYPE_NAME"));
        case "QuesCont/GROUP_QUESTIONS":
            applicant(p, "applicant_id");
            JSONArray signs = new JSONArray();
            JSONArray questions = data.getJSONArray("questions");
            for (int i = 0; i < questions.length(); i++) {
                JSONObject sign = questions.getJSONObject(i);
                if (sign.getInt("group") == num(p, "group_type")) {
                    signs.put(new JSONObject().put("QUESTION_ID", sign.getInt("id"))
                            .put("ANSWER", rightAnswer(sign).getString("body")));
                }
            }
            return out.put("QUESTION_ANSWERS", signs);
        case "ExamCont/Start":
            return start(applicant(p, "applicantId"), num(p, "EXAM_CODE"));
        case "ExamCont/Next":
        case "ExamCont/Finish":
            a = applicant(p, "applicantId");
            Trial t = trial(a, num(p, "EXAM_CODE"), num(p, "ExamNumber"));
            if (t == null) {
                return null;
            }
            if (t.questions.contains(num(p, "questionId"))) {
                t.answers.put(num(p, "questionId"), num(p, "actAnsId"));
            }
            return call.endsWith("Next") ? out : out.put("PASS", grade(t));
        case "ResultCont/GET_RESULTS":
            a = applicant(p, "applicantId");
            Trial done = trial(a, num(p, "EXAM_CODE"), num(p, "ExamNumber"));
            return done == null ? null : out.put("RESULTS", results(a, done));
        case "ReportCont/GET_ALL":
            a = applicant(p, "appl_id");
            JSONArray reports = new JSONArray();
            for (Trial r : a.trials) {
                if (r.graded) {
                    reports.put(new JSONObject().put("EC", r.code).put("PASS", r.pass)
                            .put("TN", r.number).put("PCT", r.percent));
                }
            }
            return out.put("REPORTS", reports);
        case "PmntCont/PAYMENT_DONE":
            a = applicant(p, "applicantId");
            a.paidExams = Math.min(a.paidExams + 1, a.maxExams);
            return out.put("PAID_EXAMS", a.paidExams);
        default:
            return null;
        }
    }

    private static JSONObject register(Map<String, String> p) throws JSONException {
        String email = trim(p.get("email"));
        String phone = trim(p.get("phone"));
        if (byEmail(email) != null) {
            return new JSONObject().put("error_code", 10);
        }
        int nextId = 1;
        for (Applicant o : APPLICANTS.values()) {
            if (o.phone.equals(phone)) {
                return new JSONObject().put("error_code", 11);
            }
            nextId = Math.max(nextId, o.id + 1);
        }
        Applicant a = new Applicant();
        a.id = nextId;
        a.name = trim(p.get("name"));
        a.email = email;
        a.password = p.get("password") == null ? "" : p.get("password");
        a.countryCode = trim(p.get("countryCode"));
        a.phone = phone;
        a.licenseType = num(p, "license_type");
        a.langId = num(p, "lang_Id");
        a.paidExams = 1;
        a.maxExams = data.getInt("maxExams");
        a.otp = String.valueOf(1000 + RANDOM.nextInt(9000));
        APPLICANTS.put(a.id, a);
        System.out.println("SMS to +" + a.countryCode + " " + a.phone + ": OTP " + a.otp);
        return new JSONObject().put("id", a.id);
    }

    /** Opens the applicant's next trial of that exam and answers its questions, or null if no such exam. */
    private static JSONObject start(Applicant a, int code) throws JSONException {
        JSONObject exam = find(data.getJSONArray("exams"), "code", code);
        if (exam == null) {
            return null;
        }
        Trial t = new Trial();
        t.code = code;
        t.number = 1;
        for (Trial o : a.trials) {
            t.number += o.code == code ? 1 : 0;
        }
        JSONArray ids = exam.getJSONArray("questions");
        JSONArray questions = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject q = question(ids.getInt(i));
            t.questions.add(ids.getInt(i));
            JSONObject o = new JSONObject().put("ID", q.getInt("id")).put("BODY", q.getString("body"));
            if (q.has("image")) {
                o.put("HAS_IMG", true);
            }
            if (q.has("audio")) {
                o.put("HAS_AUDIO", true);
            }
            JSONArray answers = new JSONArray();
            JSONArray choices = q.getJSONArray("answers");
            for (int k = 0; k < choices.length(); k++) {
                JSONObject c = choices.getJSONObject(k);
                answers.put(new JSONObject().put("ID", c.getInt("id")).put("BODY", c.getString("body"))
                        .put("IS_RIGHT", c.getBoolean("right")));
            }
            questions.put(o.put("ANSWERS", answers));
        }
        a.trials.add(t);
        return new JSONObject().put("EXAM_NUMBER", t.number).put("TIME", data.getInt("examMinutes"))
                .put("QUESTION_IDS", new JSONArray(t.questions)).put("QUESTIONS", questions);
    }

    /** Grades the trial against the data's right answers and stores percent and pass. */
    private static boolean grade(Trial t) throws JSONException {
        int right = 0;
        for (int id : t.questions) {
            Integer chosen = t.answers.get(id);
            if (chosen != null && chosen == rightAnswer(question(id)).getInt("id")) {
                right++;
            }
        }
        t.percent = t.questions.isEmpty() ? 0 : right * 100 / t.questions.size();
        t.pass = t.percent >= data.getInt("passPercent");
        t.graded = true;
        return t.pass;
    }

    private static JSONArray results(Applicant a, Trial t) throws JSONException {
        JSONArray results = new JSONArray();
        for (int id : t.questions) {
            if (!t.answers.containsKey(id)) {
                continue;
            }
            JSONObject right = rightAnswer(question(id));
            JSONObject chosen = find(question(id).getJSONArray("answers"), "id", t.answers.get(id));
            String actual = chosen == null ? "" : chosen.getString("body");
            results.put(new JSONObject().put("APPLICANT_ID", a.id).put("QUESTION_ID", id)
                    .put("RIGHT_ANSWER", right.getString("body")).put("ACTUAL_ANSWER", actual)
                    .put("IS_CORRECT", right.getInt("id") == t.answers.get(id)));
        }
        return results;
    }

    private static Trial trial(Applicant a, int code, int number) {
        for (Trial t : a.trials) {
            if (t.code == code && t.number == number) {
                return t;
            }
        }
        return null;
    }

    /** The element of the list whose key has that value (compared as text), or null. */
    private static JSONObject find(JSONArray list, String key, Object value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (String.valueOf(list.getJSONObject(i).opt(key)).equals(String.valueOf(value))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject question(int id) throws JSONException {
        return find(data.getJSONArray("questions"), "id", id);
    }

    private static JSONObject rightAnswer(JSONObject question) throws JSONException {
        return find(question.getJSONArray("answers"), "right", true);
    }

    private static String nameOf(String list, int id) throws JSONException {
        JSONObject o = find(data.getJSONArray(list), "id", id);
        return o == null ? null : o.getString("name");
    }

    /** The data's list of {id, name} renamed to the protocol's keys. */
    private static JSONArray pairs(String list, String idKey, String nameKey) throws JSONException {
        JSONArray arr = data.getJSONArray(list);
        JSONArray out = new JSONArray();
        for (int i = 0; i < arr.length(); i++) {
            out.put(new JSONObject().put(nameKey, arr.getJSONObject(i).getString("name"))
                    .put(idKey, arr.getJSONObject(i).getInt("id")));
        }
        return out;
    }

    private static Applicant byEmail(String email) {
        for (Applicant a : APPLICANTS.values()) {
            if (a.email.equalsIgnoreCase(trim(email))) {
                return a;
            }
        }
        return null;
    }

    /** The applicant whose id is that parameter; Unknown (error 100) if none. */
    private static Applicant applicant(Map<String, String> p, String key) throws Unknown {
        return known(APPLICANTS.get(num(p, key)));
    }

    private static Applicant known(Applicant a) throws Unknown {
        if (a == null) {
            throw new Unknown();
        }
        return a;
    }

    private static String newPassword() {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    /** The parameter as a number, or -1 when missing or not a number. */
    private static int num(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(trim(p.get(key)));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Map<String, String> params(String form) throws UnsupportedEncodingException {
        Map<String, String> p = new HashMap<String, String>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                p.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return p;
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream(DATA + name)) {
            if (in == null) {
                throw new IOException("no resource " + DATA + name);
            }
            return readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body == null ? new byte[0] : body);
        }
    }
}
