package com.rallavex.tse;

import java.util.function.Supplier;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

/**
 * The program as it starts, on the test database; every test class shares this one context.
 */
@SpringBootTest(classes = TseApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@ActiveProfiles("test")
public abstract class TseTestBase {

    /** Waits until the value is there, or fails. */
    protected static <T> T await(Supplier<T> value, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            T found = value.get();
            if (found != null && !Boolean.FALSE.equals(found)) {
                return found;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("not there after " + timeoutMs + " ms");
    }
}
