/*
 * Stand-in for the SDK's servers (the key, config, report, upload and test servers, which can't be
 * had here): a small HTTP server on loopback for the start command and the tests.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the SDK's servers, on loopback, for the start command and the tests. It keeps every
 * request it is sent.
 *
 * Over HTTP (base(): the value for the SDK's `telemetry.server` setting):
 * - v1/deploymentkey/register and v1/deploymentkey/check: licence servers; they always refuse (403).
 * - v1/config: the config lookup; it answers a config body whose signature is not the maker's, so
 *   the SDK's signature check refuses it.
 * - v3/wifi, v3/cell: the connection-details reports (JSON), and v1/upload: the uploads of the DB
 *   and log zips (multipart): kept, answered 200.
 * - qt/download?size=N sends N bytes; qt/upload reads the body; qt/ping answers at once: the
 *   throughput and response-time servers.
 * Over HTTPS (httpsBase(), with its own certificate that clientSocketFactory() trusts):
 * - page/NAME: a page that holds the link of NAME.mp4; page/hidden/NAME: a page that holds it only
 *   URL-encoded, so the SDK has to ask the media resolver.
 * - v1/3/NAME and v1/6/: the media resolver; it reads the multipart "payload", finds the link in it
 *   and answers {"url": ...}, or 404.
 */
public final class StandInServer
{
	/** One request as the stand-in received it. */
	public static final class Request
	{
		public final String method;
		public final String path;
		public final String query;
		public final Map<String, List<String>> headers;
		public final byte[] body;

		Request(String method, String path, String query, Map<String, List<String>> headers, byte[] body)
		{
			this.method = method;
			this.path = path;
			this.query = query;
			this.headers = headers;
			this.body = body;
		}

		public String bodyText()
		{
			return new String(this.body, StandardCharsets.ISO_8859_1);
		}
	}

	private static final String PASSWORD = "standin";

	private final HttpServer http;
	private final HttpsServer https;
	private final SSLContext serverContext;
	private final KeyStore keyStore;
	private final List<Request> requests = new ArrayList<>();

	private StandInServer(KeyStore keyStore) throws Exception
	{
		this.keyStore = keyStore;
		InetAddress loopback = InetAddress.getLoopbackAddress();
		this.http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		this.https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD.toCharArray());
		this.serverContext = SSLContext.getInstance("TLS");
		this.serverContext.init(kmf.getKeyManagers(), null, null);
		this.https.setHttpsConfigurator(new HttpsConfigurator(this.serverContext));
		HttpHandler handler = new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				serve(exchange);
			}
		};
		this.http.createContext("/", handler);
		this.https.createContext("/", handler);
	}

	/**
	 * Starts both servers on free loopback ports.
	 */
	public static StandInServer start() throws Exception
	{
		StandInServer server = new StandInServer(makeKeyStore());
		server.http.start();
		server.https.start();
		return server;
	}

	public void stop()
	{
		this.http.stop(0);
		this.https.stop(0);
	}

	public String base()
	{
		return "http://127.0.0.1:" + this.http.getAddress().getPort() + "/";
	}

	public String httpsBase()
	{
		return "https://127.0.0.1:" + this.https.getAddress().getPort() + "/";
	}

	/**
	 * A socket factory that trusts the stand-in's own certificate, for the run's
	 * HttpsURLConnection.setDefaultSSLSocketFactory.
	 */
	public SSLSocketFactory clientSocketFactory() throws Exception
	{
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(this.keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		return context.getSocketFactory();
	}

	/**
	 * The requests received so far whose path starts with the prefix.
	 */
	public List<Request> received(String pathPrefix)
	{
		List<Request> found = new ArrayList<>();
		synchronized(this.requests)
		{
			for(Request request : this.requests)
			{
				if(request.path.startsWith(pathPrefix))
				{
					found.add(request);
				}
			}
		}
		return found;
	}

	private void serve(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		byte[] body = exchange.getRequestBody().readAllBytes();
		synchronized(this.requests)
		{
			this.requests.add(new Request(exchange.getRequestMethod(), path, query,
					exchange.getRequestHeaders(), body));
		}
		try
		{
			if(path.startsWith("/v1/deploymentkey/"))
			{
				reply(exchange, 403, "forbidden");
			}
			else if(path.equals("/v1/config"))
			{
				long expiry = System.currentTimeMillis() / 1000L + 86400L;
				exchange.getResponseHeaders().add("uTimeSecondsSalt",
						Base64.getEncoder().encodeToString(String.valueOf(expiry).getBytes(StandardCharsets.US_ASCII)));
				exchange.getResponseHeaders().add("Signature", "00");
				reply(exchange, 200, "{\"settings\":{\"tutMaxDailyErrors\":5}}");
			}
			else if(path.startsWith("/v3/") || path.equals("/v1/upload") || path.equals("/qt/upload"))
			{
				reply(exchange, 200, "{}");
			}
			else if(path.equals("/qt/download"))
			{
				long size = Long.parseLong(param(query, "size", "1000000"));
				exchange.sendResponseHeaders(200, size);
				try(OutputStream out = exchange.getResponseBody())
				{
					byte[] chunk = new byte[8192];
					for(long left = size; left > 0; left -= chunk.length)
					{
						out.write(chunk, 0, (int) Math.min(chunk.length, left));
					}
				}
			}
			else if(path.equals("/qt/ping"))
			{
				reply(exchange, 200, "pong");
			}
			else if(path.startsWith("/page/"))
			{
				servePage(exchange, path.substring("/page/".length()));
			}
			else if(path.startsWith("/v1/3/") || path.startsWith("/v1/6/"))
			{
				resolve(exchange, path, body);
			}
			else
			{
				reply(exchange, 404, "not found");
			}
		}
		catch(RuntimeException ex)
		{
			reply(exchange, 500, String.valueOf(ex));
		}
	}

	/**
	 * A page over 100 characters with the link of NAME.mp4, plainly or, under hidden/, only
	 * URL-encoded.
	 */
	private void servePage(HttpExchange exchange, String name) throws IOException
	{
		boolean hidden = name.startsWith("hidden/");
		String file = hidden ? name.substring("hidden/".length()) : name;
		String link = "https://127.0.0.1/media/" + file + ".mp4";
		String shown = hidden ? java.net.URLEncoder.encode(link, StandardCharsets.UTF_8) : link;
		reply(exchange, 200, "<html><head><title>" + file + "</title></head><body><p>A page of the stand-in "
				+ "server that holds a video.</p><script>var video = \"" + shown + "\";</script></body></html>");
	}

	/**
	 * The media resolver: decodes the page sent as "payload" and answers the first link of the
	 * video NAME (v1/3/NAME) or of any .mp4 or .mpd (v1/6/).
	 */
	private void resolve(HttpExchange exchange, String path, byte[] body) throws IOException
	{
		String payload = multipartPart(new String(body, StandardCharsets.UTF_8), "payload");
		if(payload == null)
		{
			reply(exchange, 400, "no payload");
			return;
		}
		String text = URLDecoder.decode(payload.replace("+", "%2B"), StandardCharsets.UTF_8).replace("\\/", "/");
		String name = path.substring("/v1/3/".length());
		String pattern = name.isEmpty() ? "https://[^\"'\\s<>]+\\.(mp4|mpd)" : "https://[^\"'\\s<>]*" + Pattern.quote(name) + "\\.mp4";
		Matcher matcher = Pattern.compile(pattern).matcher(text);
		if(matcher.find())
		{
			reply(exchange, 200, "{\"url\":\"" + matcher.group() + "\"}");
		}
		else
		{
			reply(exchange, 404, "{}");
		}
	}

	/**
	 * The content of a multipart part with the given name, or null.
	 */
	private static String multipartPart(String body, String name)
	{
		for(String part : body.split("--\\*\\*\\*\\*\\*"))
		{
			int headerEnd = part.indexOf("\r\n\r\n");
			if(headerEnd > 0 && part.substring(0, headerEnd).contains("name=\"" + name + "\""))
			{
				String content = part.substring(headerEnd + 4);
				return content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
			}
		}
		return null;
	}

	private static String param(String query, String name, String fallback)
	{
		if(query != null)
		{
			for(String pair : query.split("&"))
			{
				if(pair.startsWith(name + "="))
				{
					return pair.substring(name.length() + 1);
				}
			}
		}
		return fallback;
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try(OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	/**
	 * A new key pair and self-signed certificate for 127.0.0.1, made by the JDK's keytool.
	 */
	private static KeyStore makeKeyStore() throws Exception
	{
		File file = File.createTempFile("standin", ".p12");
		file.delete();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
				"-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
				.redirectErrorStream(true).start();
		byte[] output = process.getInputStream().readAllBytes();
		if(process.waitFor() != 0)
		{
			throw new IOException("keytool failed: " + new String(output, StandardCharsets.UTF_8));
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try(InputStream in = new FileInputStream(file))
		{
			store.load(in, PASSWORD.toCharArray());
		}
		file.delete();
		return store;
	}
}
