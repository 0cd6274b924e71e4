// Stand-in for the CMS server, which can't be had here: answers the service's getuserinfo request
// from a members file, and its playvalidate request as a billing check that is unpaid unless a
// test's own call to grant() says otherwise. Start: java stubs/CmsServer.java PORT MEMBERS_FILE
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CmsServer {
	private final Map<String, String[]> mMembers = new HashMap<>();
	private final Set<String> mGrants = new HashSet<>();
	private final MessageDigest mMd5 = MessageDigest.getInstance("MD5");
	private final HttpServer mServer;

	public CmsServer(int port, String membersFile) throws Exception {
		for (String line : Files.readAllLines(Paths.get(membersFile))) {
			String[] f = line.split(" ");
			mMembers.put(f[0], f);
		}
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/forcetech/cms/jsp/frontmember/getuserinfo.do", ex -> reply(ex, userInfo(query(ex))));
		mServer.createContext("/forcetech/playvalidate", ex -> reply(ex, playValid(query(ex))));
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public synchronized void grant(int memberId, String filmId) {
		mGrants.add(memberId + " " + filmId);
	}

	private synchronized String userInfo(Map<String, String> q) {
		String[] m = mMembers.get(q.get("sn"));
		byte[] digest = mMd5.digest((q.get("mac") + q.get("sn")).getBytes(StandardCharsets.UTF_8));
		if (m == null || !String.format("%032x", new BigInteger(1, digest)).equals(q.get("md5"))) {
			return "{result:'failed'}";
		}
		return String.format("{result:'success', status:'%s', memberid:'%s', username:'%s', expire:'%s', balance:'%s'}",
				m[3], m[1], m[2], m[4], m[5]);
	}

	private synchronized String playValid(Map<String, String> q) {
		return mGrants.contains(q.get("memberid") + " " + q.get("filmid")) ? "<result>1</result>" : "<result>0</result>";
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<>();
		for (String pair : ex.getRequestURI().getQuery().split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0], kv[1]);
		}
		return q;
	}

	private static void reply(HttpExchange ex, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	public static void main(String[] args) throws Exception {
		CmsServer server = new CmsServer(Integer.parseInt(args[0]), args[1]);
		System.out.println("CMS stand-in on 127.0.0.1:" + server.getPort());
	}
}
