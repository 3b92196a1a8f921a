/*
 * Stand-in for the health sites' registry and for one site (its registration page and its SOAP web service), on the
 * loopback StandInServer. The registry answers POST id=<site code> with the mobileinstance XML for a code it knows and
 * an empty list for any other. The site registers people (each an account with an auth token, a person hash and
 * patient records, one of them selected) and answers the SOAP 1.1 operations the app calls from that state:
 * GetInstanceConfig, ValidateToken, GetAuthorizedRecords, GetMenuXml, GetNotificationCount, GetBelnovelToken and
 * DeAuthorizeToken; an unknown token or record gets a SOAP Fault.
 */
package standin;

import com.ixtatix.instantphr.iphr.AppFlags;
import com.ixtatix.instantphr.iphr.webservice.RegistryClient;
import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * install routes /registry/ to registry and /m/ to site and points RegistryClient at the registry;
 * get returns the last installed instance. The register page calls register, which adds an Account
 * with a Self record and a Child record and selects the first; site then redirects to the token
 * page with its token, name and person hash. SOAP posts go to soap, which takes the Body's first
 * element as the operation and its child elements as named inputs, finds the account by
 * strEncryptedAuthToken and wraps the result in a Response element inside an envelope. An
 * unreadable request, an unknown operation, or a token or record that is needed but not found gets
 * an HTTP 500 SOAP fault.
 */
public final class SiteServer {
    public static String SITE_CODE = AppFlags.environmentName;
    public static final String SITE_NAME = "Demo Health Site";
    private static final String TNS = "http://tempuri.org/";
    private static final String[] PEOPLE = {"Pat Jones", "Robin Lee", "Casey Smith"};
    private static SiteServer instance;

    public static final class Record {
        public final int personId;
        public final String name;
        public final String guid = UUID.randomUUID().toString();
        public final String relationship;
        public int notificationCount;

        Record(int personId, String name, String relationship, int notificationCount) {
            this.personId = personId;
            this.name = name;
            this.relationship = relationship;
            this.notificationCount = notificationCount;
        }
    }

    public static final class Account {
        public final String token = UUID.randomUUID().toString().replace("-", "");
        public final String personHash = UUID.randomUUID().toString().replace("-", "");
        public final String personName;
        public final List<Record> records = new ArrayList<>();
        public String selectedGuid;

        Account(String personName) {
            this.personName = personName;
        }
    }

    /** The site's people by auth token. */
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    /** The site's configuration setting IsMiniMenuEnabled: the portal shows bottom navigation. */
    public boolean miniMenuEnabled;
    private final String url;
    private int nextPersonId = 1000;

    private SiteServer(String url) {
        this.url = url;
    }

    /** Installs the registry and the site on the server and points the app's registry setting at it. */
    public static synchronized void install(StandInServer server) {
        SiteServer site = new SiteServer(server.url());
        server.handle("/registry/", site::registry);
        server.handle("/m/", site::site);
        RegistryClient.registryUrl = server.url() + "/registry/instance.aspx";
        instance = site;
    }

    public static SiteServer get() {
        return instance;
    }

    public String siteUrl() {
        return url;
    }

    public String serviceUrl() {
        return url + "/m/service.asmx";
    }

    /** What the registration page does: a new person with a dependant, the first record selected. */
    public synchronized Account register() {
        Account account = new Account(PEOPLE[accounts.size() % PEOPLE.length]);
        String family = account.personName.substring(account.personName.indexOf(' '));
        account.records.add(new Record(nextPersonId++, account.personName, "Self", 2));
        account.records.add(new Record(nextPersonId++, "Jamie" + family, "Child", 0));
        account.selectedGuid = account.records.get(0).guid;
        accounts.put(account.token, account);
        return account;
    }

    public synchronized Account accountOf(String token) {
        return token == null ? null : accounts.get(token);
    }

    private void registry(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseQuery(StandInServer.body(exchange));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><mobileinstances>");
        if (SITE_CODE.equalsIgnoreCase(form.get("id"))) {
            xml.append("<mobileinstance><name>").append(SITE_NAME).append("</name><url>").append(url)
                    .append("</url><serviceUrl>").append(serviceUrl()).append("</serviceUrl></mobileinstance>");
        }
        StandInServer.reply(exchange, 200, "text/xml; charset=utf-8", xml.append("</mobileinstances>").toString());
    }

    private void site(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/m/service.asmx") && "POST".equals(exchange.getRequestMethod())) {
            soap(exchange);
        } else if (path.equals("/m/pages/register.aspx")) {
            Account account = register();
            exchange.getResponseHeaders().set("Location", url + "/m/pages/token.aspx?authToken=" + account.token
                    + "&pname=" + URLEncoder.encode(account.personName, "UTF-8") + "&pdhash=" + account.personHash);
            StandInServer.reply(exchange, 302, "text/html; charset=utf-8", "");
        } else {
            StandInServer.reply(exchange, 200, "text/html; charset=utf-8",
                    "<html><body><h1>" + SITE_NAME + "</h1><p>" + path + "</p></body></html>");
        }
    }

    private synchronized void soap(HttpExchange exchange) throws IOException {
        Element operation;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(new InputSource(new StringReader(StandInServer.body(exchange))));
            operation = firstElement(request.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0));
        } catch (Exception e) {
            fault(exchange, "soap:Client", "Unreadable request: " + e.getMessage());
            return;
        }
        Map<String, String> in = new HashMap<>();
        for (Node n = operation.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) in.put(n.getLocalName(), n.getTextContent());
        }
        String name = operation.getLocalName();
        Account account = accountOf(in.get("strEncryptedAuthToken"));
        StringBuilder result = new StringBuilder();
        switch (name) {
            case "GetInstanceConfig":
                instanceConfig(result);
                break;
            case "ValidateToken":
                result.append(account != null);
                break;
            case "DeAuthorizeToken":
                result.append(account != null && accounts.remove(account.token) != null);
                break;
            case "GetAuthorizedRecords":
                if (account == null) {
                    fault(exchange, "soap:Client", "Unknown token");
                    return;
                }
                for (Record r : account.records) {
                    result.append("<AuthorizedRecordForNativeApp>").append(element("PHRPersonID", r.personId))
                            .append(element("DisplayName", r.name)).append(element("RecordGuid", r.guid))
                            .append(element("RecordImage", image(r))).append(element("IsCurrentlySelected", r.guid.equals(account.selectedGuid)))
                            .append(element("RelationshipType", r.relationship)).append("</AuthorizedRecordForNativeApp>");
                }
                break;
            case "GetMenuXml":
                result.append(escape(menu()));
                break;
            case "GetNotificationCount":
            case "GetBelnovelToken": {
                Record record = findRecord(in.get("recordGuid"), name.equals("GetBelnovelToken") ? account : null);
                if (record == null) {
                    fault(exchange, "soap:Client", "Unknown record");
                    return;
                }
                if (name.equals("GetNotificationCount")) {
                    result.append(record.notificationCount);
                } else {
                    result.append(element("belnovelUserId", "user-" + record.personId))
                            .append(element("accessToken", "access-" + account.token + "-" + record.personId))
                            .append(element("organizationId", SITE_CODE));
                }
                break;
            }
            default:
                fault(exchange, "soap:Client", "Unknown operation " + name);
                return;
        }
        StandInServer.reply(exchange, 200, "text/xml; charset=utf-8", envelope("<" + name + "Response xmlns=\"" + TNS + "\"><"
                + name + "Result>" + result + "</" + name + "Result></" + name + "Response>"));
    }

    private void instanceConfig(StringBuilder xml) {
        xml.append(element("SiteUrl", url)).append(element("RegistrationUrl", url + "/m/pages/register.aspx"))
                .append(element("TokenUrl", url + "/m/pages/token.aspx")).append(element("LoginUrl", url + "/m/pages/mlogin.aspx"))
                .append(element("IsPinEnabled", true)).append(element("SiteInfoUrl", url + "/m/pages/siteinfo.aspx"))
                .append(element("CongratulationsUrl", url + "/m/pages/congratulations.aspx"))
                .append(element("IsPersonSpecificCodeEnabled", false)).append(element("DeAuthUrl", "/m/pages/deauth.aspx"))
                .append(element("NotificationPageUrl", "/m/pages/notifications.aspx"))
                .append(element("RefreshCacheUrl", url + "/m/pages/refresh.aspx")).append(element("HVRedirectUrl", "/m/pages/hvredirect.aspx"))
                .append(element("IsMiniMenuEnabled", miniMenuEnabled)).append(element("SignoutUrl", "/m/pages/signout.aspx"))
                .append(element("RecordSwitcherUrl", "/m/pages/recordswitcher.aspx"))
                .append(element("RecordSwitcherSuccessUrl", "/m/pages/recordswitched.aspx"))
                .append(element("AutoLockTimeOutSeconds", 300)).append(element("SessionExpiredUrl", "/m/pages/sessionexpired.aspx"))
                .append(element("PinCodeHelpUrl", url + "/m/pages/pinhelp.aspx")).append(element("VitalSnapUrl", "/m/pages/vitalsnap.aspx"))
                .append(element("BlueToothUrl", "/m/pages/bluetooth.aspx")).append(element("IsBelnovelEnabled", true))
                .append("<AuthRequiredShellPages>").append(element("string", "/m/pages/notifications.aspx")).append("</AuthRequiredShellPages>");
    }

    /** The site's menu: a root folder holding pages and a folder of record pages. */
    public String menu() {
        return "<MobileMenu><Item isFolder=\"1\" URL=\"\" Name=\"mobile-root\">"
                + item("m/pages/home.aspx", "Home") + item("m/pages/notifications.aspx", "Notifications")
                + "<Item isFolder=\"1\" URL=\"\" Name=\"Records\" PageHeading=\"My records\" isExternalUrl=\"0\">"
                + item("m/pages/labs.aspx", "Lab results") + item("m/pages/medications.aspx", "Medications") + "</Item>"
                + "<Item isFolder=\"0\" URL=\"" + url + "/m/pages/help.aspx\" Name=\"Help\" PageHeading=\"Help\" isExternalUrl=\"1\"/>"
                + "</Item></MobileMenu>";
    }

    private static String item(String page, String name) {
        return "<Item isFolder=\"0\" URL=\"" + page + "\" Name=\"" + name + "\" PageHeading=\"" + name + "\" isExternalUrl=\"0\"/>";
    }

    private Record findRecord(String guid, Account owner) {
        for (Account account : accounts.values()) {
            if (owner != null && account != owner) continue;
            for (Record record : account.records) {
                if (record.guid.equalsIgnoreCase(String.valueOf(guid))) return record;
            }
        }
        return null;
    }

    /** A small solid PNG, one colour per person. */
    private static String image(Record record) throws IOException {
        BufferedImage picture = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((record.personId % 12) / 12f, 0.6f, 0.8f);
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) picture.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    private static void fault(HttpExchange exchange, String code, String text) throws IOException {
        StandInServer.reply(exchange, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>" + code
                + "</faultcode><faultstring>" + escape(text) + "</faultstring></soap:Fault>"));
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    private static String element(String name, Object value) {
        return "<" + name + ">" + escape(String.valueOf(value)) + "</" + name + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        throw new IllegalArgumentException("empty SOAP body");
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> pairs = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) pairs.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return pairs;
    }
}
