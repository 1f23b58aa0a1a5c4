/*
 * Calls DataFunction's web methods directly against the business server the app is pointed at,
 * checking the JSON each one returns. reply asserts that the call succeeded, using ErrorInfo as
 * the failure message, and then parses the s field.
 */
package com.rentevik.furniture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DataFunction's web methods against the business server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataFunctionTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.pointAppAtServer();
	}

	static JSONObject reply(CommonCls.TOuter r) throws Exception {
		assertTrue(r.ErrorInfo, r.r);
		return new JSONObject(r.s);
	}

	@Test
	public void loginStatusesFollowBooksDepartmentsAndPassword() throws Exception {
		// Status 0 is a finished login. u2 gets status 1 with two books, u3 gets status 2 with
		// departments, and a wrong password gives a negative status. Calling again with the chosen
		// book code or department ID completes the login.
		JSONObject ok = reply(DataFunction.M_Login("u1", "123", "", -1, ""));
		assertEquals(0, ok.getInt("status"));
		assertEquals("张三", ok.getJSONObject("returnobj").getString("UserName"));

		JSONObject books = reply(DataFunction.M_Login("u2", "456", "", -1, ""));
		assertEquals(1, books.getInt("status"));
		assertEquals(2, books.getJSONObject("returnobj").getJSONArray("Table").length());
		assertEquals(0, reply(DataFunction.M_Login("u2", "456", "EM02", -1, "")).getInt("status"));

		JSONObject depts = reply(DataFunction.M_Login("u3", "789", "", -1, ""));
		assertEquals(2, depts.getInt("status"));
		assertEquals("11", depts.getJSONObject("returnobj").getJSONArray("Table").getJSONObject(1).getString("NodeID"));
		// 11 is the NodeID of the second department row above, passed as the integer argument.
		assertEquals("门店", reply(DataFunction.M_Login("u3", "789", "", 11, "")).getJSONObject("returnobj").getString("TopGroupName"));

		JSONObject bad = reply(DataFunction.M_Login("u1", "wrong", "", -1, ""));
		assertTrue(bad.getInt("status") < 0);
	}

	@Test
	public void loginTimeCheckFailsAfterLogoutOrNewerLogin() throws Exception {
		TestEnv.login("u1", "123");
		assertEquals(0, DataFunction.LoginTimeCheck().i);
		// The first session's token is kept so it can be put back after a newer login replaces it.
		String first = CommonInfo.userInfo.userToken;
		TestEnv.login("u1", "123");
		CommonInfo.userInfo.userToken = first;
		CommonCls.TOuter superseded = DataFunction.LoginTimeCheck();
		// LoginTimeCheck returns 1 with a message when the token has been superseded, and it does
		// the same after logout below.
		assertEquals(1, superseded.i);
		assertFalse(superseded.ErrorInfo.isEmpty());

		TestEnv.login("u1", "123");
		DataFunction.M_Logout("u1", "123", CommonInfo.userInfo.dataBase, "");
		assertEquals(1, DataFunction.LoginTimeCheck().i);
		// After logout, a data call fails with a negative code.
		assertTrue(DataFunction.M_GetMaterialInfos("6901", 1).i < 0);
	}

	@Test
	public void materialsAreFoundByCode() throws Exception {
		TestEnv.login("u1", "123");
		// 6901 and M-003 each match one material, 6902 matches two, and 0000 matches none.
		assertEquals(1, reply(DataFunction.M_GetMaterialInfos("6901", 1)).getJSONArray("Table").length());
		assertEquals(1, reply(DataFunction.M_GetMaterialInfos("M-003", 1)).getJSONArray("Table").length());
		assertEquals(2, reply(DataFunction.M_GetMaterialInfos("6902", 1)).getJSONArray("Table").length());
		assertEquals(0, reply(DataFunction.M_GetMaterialInfos("0000", 1)).getJSONArray("Table").length());
	}

	@Test
	public void printCountGoesUp() throws Exception {
		TestEnv.login("u1", "123");
		// nanoTime makes the bill number new on each run, so no earlier count can affect the
		// starting value of 0.
		String bill = "CNT" + System.nanoTime();
		assertEquals(0, DataFunction.M_GetPrintNumber(2, bill).i2);
		DataFunction.M_AddPrintNumber(2, bill);
		DataFunction.M_AddPrintNumber(2, bill);
		assertEquals(2, DataFunction.M_GetPrintNumber(2, bill).i2);
	}
}
