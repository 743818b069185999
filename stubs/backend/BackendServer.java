// Stand-in for the SDK's backend web server, which can't be had here.
// It serves every URL that com.dorvafen.sdk.util.Config names, on this machine only,
// and keeps accounts, orders and balances in memory:
//   GET  /login, /pay, /threepart/payover  plain pages whose script calls the "Dorvafen" JS object
//   POST /autologin  account, password, appid -> {"code":0,"data":{"uid","token"}}; a new account is
//                    registered, a wrong password gets code 1
//   GET  /orderid    a fresh {"orderId"}
//   POST /google     an order (orderId, uid, dealPrice, ...) -> code 0 and the uid's balance is credited,
//                    -9 for an order seen before, 1 for an order that lacks them
//   GET  /balance?appId=&accessToken=&userId=  -> {"code":0,"data":{"mocoin"}} for a token that it issued
// Start: mvn -q compile && java -cp target/classes backend.BackendServer 8080
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class BackendServer
{
    private static final String SCRIPT = "<script>"
            + "function q(n){var m=new RegExp('[?&]'+n+'=([^&]*)').exec(location.search);"
            + "return m?decodeURIComponent(m[1].replace(/\\+/g,' ')):'';}"
            + "function post(path,body,done){var x=new XMLHttpRequest();x.open('POST',path);"
            + "x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');"
            + "x.onload=function(){Dorvafen.hideProgressDialog();done(x.responseText);};"
            + "Dorvafen.showProgressDialog();x.send(body);}"
            + "function v(id){return encodeURIComponent(document.getElementById(id).value);}"
            + "</script>";

    private static final String LOGIN_PAGE = "<html><body>" + SCRIPT
            + "<input id='account' placeholder='account'><input id='password' type='password' placeholder='password'>"
            + "<button onclick=\"post('/autologin','account='+v('account')+'&password='+v('password')"
            + "+'&appid='+encodeURIComponent(q('appid')),function(r){"
            + "if(JSON.parse(r).code==0){Dorvafen.onLoginSuccess(r,document.getElementById('account').value,"
            + "document.getElementById('password').value);}else{Dorvafen.toast(JSON.parse(r).msg);}})\">Login</button>"
            + "<button onclick='Dorvafen.onClose()'>Close</button></body></html>";

    private static final String PAY_PAGE = "<html><body>" + SCRIPT
            + "<p id='product'></p><script>document.getElementById('product').textContent="
            + "q('productName')+' '+q('dealPrice');</script>"
            + "<button onclick=\"post('/google',location.search.substring(1),function(r){Dorvafen.onPayResult(r);})\">Pay</button>"
            + "<button onclick='Dorvafen.onClose()'>Close</button></body></html>";

    private static final String PAYOVER_PAGE = "<html><body><p>Payment finished</p>"
            + "<button onclick='Dorvafen.onClose()'>Close</button></body></html>";

    private final HttpServer server;
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, String> uids = new HashMap<String, String>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, BigDecimal> balances = new HashMap<String, BigDecimal>();
    private final Set<String> orders = new HashSet<String>();
    private final AtomicLong counter = new AtomicLong();

    private BackendServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    // Starts a server on this machine's loopback address; port 0 takes a free port.
    public static BackendServer start(int port) throws IOException
    {
        return new BackendServer(port);
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException
    {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("backend stand-in on http://localhost:" + backend.port()
                + " (run the SDK with -Ddorvafen.server=http://localhost:" + backend.port() + ")");
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(readBody(exchange.getRequestBody())));
        String path = exchange.getRequestURI().getPath();
        String answer;
        String type = "application/json; charset=UTF-8";
        int status = 200;
        switch (path)
        {
            case "/login":
                answer = LOGIN_PAGE;
                type = "text/html; charset=UTF-8";
                break;
            case "/pay":
                answer = PAY_PAGE;
                type = "text/html; charset=UTF-8";
                break;
            case "/threepart/payover":
                answer = PAYOVER_PAGE;
                type = "text/html; charset=UTF-8";
                break;
            case "/autologin":
                answer = login(params.get("account"), params.get("password"), params.get("appid"));
                break;
            case "/orderid":
                answer = "{\"orderId\":\"" + System.currentTimeMillis() + counter.incrementAndGet() + "\"}";
                break;
            case "/google":
                answer = order(params.get("orderId"), params.get("uid"), params.get("dealPrice"));
                break;
            case "/balance":
                answer = balance(params.get("userId"), params.get("accessToken"));
                break;
            default:
                answer = error(404, "not found");
                status = 404;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized String login(String account, String password, String appid)
    {
        if (account == null || account.isEmpty() || password == null || password.isEmpty())
        {
            return error(2, "account and password are required");
        }
        String known = passwords.get(account);
        if (known != null && !known.equals(password))
        {
            return error(1, "wrong password");
        }
        if (known == null)
        {
            passwords.put(account, password);
            uids.put(account, String.valueOf(10000 + uids.size() + 1));
        }
        String uid = uids.get(account);
        String token = sha256(uid + ":" + password + ":" + appid);
        tokens.put(uid, token);
        return "{\"code\":0,\"data\":{\"uid\":\"" + uid + "\",\"token\":\"" + token + "\"}}";
    }

    private synchronized String order(String orderId, String uid, String dealPrice)
    {
        BigDecimal amount;
        try
        {
            amount = new BigDecimal(dealPrice);
        }
        catch (RuntimeException e)
        {
            amount = null;
        }
        if (orderId == null || orderId.isEmpty() || uid == null || uid.isEmpty() || amount == null)
        {
            return error(1, "order needs orderId, uid and dealPrice");
        }
        if (!orders.add(orderId))
        {
            return error(-9, "order already processed");
        }
        BigDecimal total = balances.getOrDefault(uid, BigDecimal.ZERO).add(amount);
        balances.put(uid, total);
        return "{\"code\":0,\"orderId\":\"" + escape(orderId) + "\",\"mocoin\":\"" + total.toPlainString() + "\"}";
    }

    private synchronized String balance(String uid, String token)
    {
        if (uid == null || token == null || !token.equals(tokens.get(uid)))
        {
            return error(1, "invalid token");
        }
        return "{\"code\":0,\"data\":{\"mocoin\":\""
                + balances.getOrDefault(uid, BigDecimal.ZERO).toPlainString() + "\"}}";
    }

    private static String error(int code, String msg)
    {
        return "{\"code\":" + code + ",\"msg\":\"" + msg + "\"}";
    }

    private static String escape(String value)
    {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static Map<String, String> parse(String form)
    {
        Map<String, String> params = new HashMap<String, String>();
        if (form == null || form.isEmpty())
        {
            return params;
        }
        for (String pair : form.split("&"))
        {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String readBody(InputStream in) throws IOException
    {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String sha256(String text)
    {
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
            {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(0, 32);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
