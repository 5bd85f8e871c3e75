package net.rentarex;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example: posts -Dbody (default "hello") to -Durl and prints the outcome.
 * Run: mvn -q test -Dtest=PostExample -Durl=http://127.0.0.1:8000/
 */
@RunWith(RobolectricTestRunner.class)
public class PostExample {

	@Test
	public void post() throws RequestException {
		String body = System.getProperty("body", "hello");
		Request request = RequestExecutor.buildRequest(System.getProperty("url"), body.getBytes(StandardCharsets.UTF_8));
		Response response = RequestExecutor.performRequest(request);
		System.out.println("errorCode: " + response.errorCode);
		if (response.data != null)
			System.out.println("data: " + new String(response.data, StandardCharsets.UTF_8));
	}
}
