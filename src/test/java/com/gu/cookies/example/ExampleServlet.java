/*
 * Runs an embedded Jetty server on the loopback address that shows the library end to end. /signin
 * sets every identity cookie, /whoami reads them back, /signout deletes GU_ID and SC_GU_ID and
 * sets GU_SO, and any other path gets a 404. A single MacService, built once from the siteKey
 * system property, signs GU_ID and SC_GU_ID and also verifies GU_ID, so signing and checking
 * always use the same key.
 */
package com.gu.cookies.example;

import com.gu.cookies.CookieCreator;
import com.gu.cookies.CookieNames;
import com.gu.cookies.CookieUtilities;
import com.gu.cookies.RememberMePreference;
import com.gu.cookies.guid.GuIdCookieFields;
import com.gu.cookies.gumi.GuMiCookieHandler;
import com.gu.security.KeyService;
import com.gu.security.MacService;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Example: the library in a servlet container (embedded Jetty). Signs in, tells who is signed in, signs out.
 */
public class ExampleServlet extends HttpServlet {

    /**
     * Set once in the constructor and only read afterwards, so request threads can share it.
     */
    private final MacService macService;

    public ExampleServlet(MacService macService) {
        this.macService = macService;
    }

    public static void main(String[] args) throws Exception {
        // The key string and the port come from the system properties siteKey and port; without
        // them a built-in key string and port 8080 are used.
        MacService macService = new MacService(new KeyService(System.getProperty("siteKey", "example-site-key")).getSecretKeySpec());
        Server server = new Server(new InetSocketAddress("127.0.0.1", Integer.getInteger("port", 8080)));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new ExampleServlet(macService)), "/*");
        server.setHandler(context);
        server.start();
        System.out.println("Listening on " + server.getURI());
        // join blocks the main thread until the server stops.
        server.join();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Cookie domains follow whatever host name the client used; CookieCreator adds the leading
        // dot.
        String domain = request.getServerName();
        response.setContentType("text/plain");
        if ("/signin".equals(request.getPathInfo())) {
            // A missing or non-numeric userId makes Long.valueOf throw NumberFormatException,
            // which propagates out of doGet.
            Long userId = Long.valueOf(request.getParameter("userId"));
            String email = request.getParameter("email");
            // Only the value "true", in any case, means remember-me; anything else, including no
            // value, means the browser session only.
            RememberMePreference remember = Boolean.parseBoolean(request.getParameter("remember"))
                    ? RememberMePreference.KEEP_ME_SIGNED_IN : RememberMePreference.BROWSER_SESSION_ONLY;
            Map<String, String> fields = new HashMap<String, String>();
            fields.put(GuIdCookieFields.userId.getName(), userId.toString());
            fields.put(GuIdCookieFields.returnUrl.getName(), request.getParameter("returnUrl"));
            // The timestamp is in milliseconds, the unit the five-minute expiry check compares
            // against.
            fields.put(GuIdCookieFields.timestamp.getName(), String.valueOf(System.currentTimeMillis()));
            // All cookies are added before the body is written, because headers cannot change once
            // the response is committed.
            response.addCookie(CookieCreator.createGuMiCookie(userId, email, remember, domain));
            response.addCookie(CookieCreator.createGuMyCookie(domain, userId));
            response.addCookie(CookieCreator.createGuMeCookie(email, remember, domain));
            response.addCookie(CookieCreator.createPluckAtCookie(userId, request.getParameter("username"), email, remember, domain));
            response.addCookie(CookieCreator.createGuIdCookie(domain, fields, macService));
            response.addCookie(CookieCreator.createSecureGuIdCookie(domain, macService));
            response.getWriter().println("signed in: " + userId);
        } else if ("/whoami".equals(request.getPathInfo())) {
            PrintWriter out = response.getWriter();
            // Prints null when there is no GU_MI cookie on the request.
            out.println("userId: " + GuMiCookieHandler.getUserIdFromCookie(request));
            // The handler is only built when a GU_MI cookie exists, since it parses that cookie's
            // value.
            if (GuMiCookieHandler.isGuMiCookiePresentOnRequest(request)) {
                GuMiCookieHandler guMi = new GuMiCookieHandler(CookieUtilities.getCookieFromRequest(request, CookieNames.GU_MI.getName()));
                out.println("products: " + Arrays.toString(guMi.getProducts()) + ", rememberMe: " + guMi.getRememberMe());
            }
            Cookie guId = CookieUtilities.getGuIdCookieFromRequest(request);
            out.println("GU_ID on request: " + CookieUtilities.isCookieOnRequest(request, CookieNames.GU_ID));
            // The null check short-circuits, so verification runs only when a GU_ID cookie was
            // found.
            out.println("GU_ID verified: " + (guId != null && CookieUtilities.verifyCookieSignature(guId, macService)));
            out.println("returnUrl: " + CookieUtilities.getCookieParameter(GuIdCookieFields.returnUrl, guId));
            out.println("SC_GU_ID expired: " + CookieUtilities.hasExpired(CookieUtilities.getSecureGuIdCookieFromRequest(request)));
        } else if ("/signout".equals(request.getPathInfo())) {
            CookieUtilities.deleteAllIdentityCookies(domain, request, response);
            // GU_SO records the sign-out time; the creator converts the milliseconds to seconds.
            response.addCookie(CookieCreator.createGuSOCookie(System.currentTimeMillis(), domain));
            response.getWriter().println("signed out");
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
