/*
 * Stand-in for the billing (pricing info) server at PricingInfoURL (/pricing?SID=...). It answers
 * unpaid (mode "transaction", a cost per sync) unless a test's own call set another mode with
 * /stub/set?billing.mode=subscription.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class BillingStub implements HttpHandler {

    private final AtomicInteger requests = new AtomicInteger();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String mode = StubServer.SETTINGS.getOrDefault("billing.mode", "transaction");
        String json = "{\"iserror\":false,\"requestid\":\"" + requests.incrementAndGet() + "\",\"timestamp\":\""
                + System.currentTimeMillis() + "\",\"data\":{\"mode\":\"" + mode
                + "\",\"cost\":0.99,\"currency\":\"EUR\"}}";
        StubServer.send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }
}
