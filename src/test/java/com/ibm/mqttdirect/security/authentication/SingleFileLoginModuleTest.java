/*
 * Tests a JAAS login that checks a password against a shadow-style file, and the topic rights an
 * ACL file then grants to the logged-in subject. Before all tests, both files are written to a
 * temporary directory and their paths are set as system properties, which are cleared after all
 * tests. Each test logs in through the login helper, which passes the name and password in
 * StackParameters to the callback handler. It then checks either the subject's principals or the
 * access controller that the factory builds for that subject.
 */
package com.ibm.mqttdirect.security.authentication;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.mqttdirect.core.StackParameters;
import com.ibm.mqttdirect.security.access.ClientAccessControllerFactory;
import com.ibm.mqttdirect.security.access.IClientAccessController;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The "BrokerLogin" rules as the secure client manager runs them: a password
 * checked against an /etc/shadow-style file, and the topic rights the ACL file
 * gives the user afterwards.
 */
class SingleFileLoginModuleTest {

	@TempDir
	static File dir;

	/** "secret" with salt "abcdefgh", as made by "openssl passwd -1 -salt abcdefgh secret" */
	private static final String LMTEST = "lmtest:$1$abcdefgh$cHJi5PXp/ki/ktXzqlk6I1:19000:0:99999:7:::";

	/**
	 * The requested name is ignored, so "BrokerLogin" always resolves to this one required module,
	 * whatever JAAS configuration the JVM has.
	 */
	private static final Configuration JAAS = new Configuration() {
		public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
			return new AppConfigurationEntry[] { new AppConfigurationEntry(SingleFileLoginModule.class.getName(),
					AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new Hashtable()) };
		}
	};

	@BeforeAll
	static void files() throws Exception {
		File passwd = new File(dir, "passwd");
		// bob's password field is "*", which the test expects to reject any password. carol has no
		// line at all.
		Files.write(passwd.toPath(), (LMTEST + "\nbob:*:19000:0:99999:7:::\n").getBytes());
		File acl = new File(dir, "acl");
		// The test expects "#" to match the prefix itself and every deeper level, and "+" to match
		// exactly one level.
		Files.write(acl.toPath(), "lmtest: tr: lmtest/#, news/+\nlmtest: tw: lmtest/#\n".getBytes());
		System.setProperty("PASSWORD_FILE_NAME", passwd.getPath());
		System.setProperty("ACL_FILE_NAME", acl.getPath());
	}

	@AfterAll
	static void clear() {
		System.clearProperty("PASSWORD_FILE_NAME");
		System.clearProperty("ACL_FILE_NAME");
	}

	private static Subject login(String user, String password) throws LoginException {
		StackParameters params = new StackParameters("s", new Class[0], null);
		params.mergeParams("clientname", user);
		// A missing password stays null rather than becoming an empty array.
		params.mergeParams("clientpasswd", password == null ? null : password.toCharArray());
		LoginContext lc = new LoginContext("BrokerLogin", null, new BrokerAuthenticationCallbackHandler(params), JAAS);
		lc.login();
		return lc.getSubject();
	}

	@Test
	void passwordIsCheckedAgainstTheFile() throws Exception {
		// Success is shown by a SingleFilePrincipal in the subject. Each failure case instead
		// throws from login.
		assertFalse(login("lmtest", "secret").getPrincipals(SingleFilePrincipal.class).isEmpty());
		assertThrows(LoginException.class, () -> login("lmtest", "Secret"));
		assertThrows(LoginException.class, () -> login("lmtest", null));
		assertThrows(LoginException.class, () -> login("bob", "secret"));
		assertThrows(LoginException.class, () -> login("carol", "secret"));
	}

	@Test
	void aclGivesTopicRightsWithWildcards() throws Exception {
		Subject lmtest = login("lmtest", "secret");
		IClientAccessController ac = ClientAccessControllerFactory.getInstance(lmtest);
		int read = 2, write = 3;
		assertTrue(ac.isOk(lmtest, "lmtest", write));
		assertTrue(ac.isOk(lmtest, "lmtest/a/b", write));
		assertFalse(ac.isOk(lmtest, "bob/lmtest", write));
		assertFalse(ac.isOk(lmtest, "news/today", write));
		assertTrue(ac.isOk(lmtest, "news/today", read));
		assertFalse(ac.isOk(lmtest, "news/today/late", read));
		assertFalse(ac.isOk(lmtest, "news", read));
	}

	@Test
	void aRightTakenOutOfTheAclFileIsGoneAtTheNextLogin() throws Exception {
		File acl = new File(dir, "acl");
		byte[] before = Files.readAllBytes(acl.toPath());
		int read = 2;
		Subject lmtest = login("lmtest", "secret");
		assertTrue(ClientAccessControllerFactory.getInstance(lmtest).isOk(lmtest, "news/today", read));
		try {
			Files.write(acl.toPath(), "lmtest: tw: lmtest/#\n".getBytes());
			// The modification time is pushed forward so that a reload keyed on it sees a newer
			// file, even if the write landed within the same timestamp tick.
			acl.setLastModified(acl.lastModified() + 2000);
			Subject again = login("lmtest", "secret");
			assertFalse(ClientAccessControllerFactory.getInstance(again).isOk(again, "news/today", read));
		} finally {
			Files.write(acl.toPath(), before);
			// The time moves further (4000 > 2000), so the restored file again looks newer and
			// later logins regain the news rights.
			acl.setLastModified(acl.lastModified() + 4000);
		}
	}
}
