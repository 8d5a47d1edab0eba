/*
 * Fetches the login and register policies through the shared web client and reports a policy's
 * acceptance by id. Each fetch turns the client's JSON reply into a GetPolicyResult. A success
 * status with a non-null policy gives a parsed Policy and hasNewPolicy true. A success with a null
 * policy means success with nothing new. Any other reply counts as a failure.
 */
package com.syvavio.android.sva2.app.policy;

import com.syvavio.sat.SatWebClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyManager {
	
	private static final Logger logger = LoggerFactory
			.getLogger(PolicyManager.class);
	
	private static PolicyManager instance = null;
	
	private SatWebClient satWebClient = SatWebClient.getInstance();
	
	/**
	 * Creates the shared instance on the first call, guarded by the class lock.
	 */
	public static PolicyManager getInstance() {
		synchronized (PolicyManager.class) {
			if (instance == null) {
				instance = new PolicyManager();
			}
		}
		return instance;
	}
	
	private PolicyManager() {
	}
	
	public class GetPolicyResult {
		public boolean getPolicySuccess = false; 
		public boolean hasNewPolicy = false;
		public Policy policy = null;
		
		public GetPolicyResult(boolean getPolicySuccess, boolean hasNewPolicy, Policy policy) {
			this.getPolicySuccess = getPolicySuccess;
			this.hasNewPolicy = hasNewPolicy;
			this.policy = policy;
		}
	}
	
	public GetPolicyResult getLoginPolicy() {
		// Stays null, and is returned as null, if reading status throws JSONException, so callers
		// must handle a null result as well as a failed one.
		GetPolicyResult getPolicyResult = null;
		JSONObject resultObject = satWebClient.getPolicy("LOGIN");
		try {
			// A reply without a status key throws here and ends in the empty catch.
			if (resultObject != null && resultObject.getString("status").equals("success")) {
				if (!resultObject.isNull("policy")) {
					JSONObject policyObject = resultObject.getJSONObject("policy");
					Policy policy = new Policy(policyObject); 
					getPolicyResult = new GetPolicyResult(true, true, policy);
				} else {
					getPolicyResult = new GetPolicyResult(true, false, null);
				}
			} else {
				logger.debug("Get login policy fail");
				getPolicyResult = new GetPolicyResult(false, false, null);
			}
		} catch (JSONException e) {
		}
		return getPolicyResult;
	}
	
	public GetPolicyResult getRegisterPolicy() {
		// Same flow as getLoginPolicy, but asks for the REGISTER policy.
		GetPolicyResult getPolicyResult = null;
		JSONObject resultObject = satWebClient.getPolicy("REGISTER");
		try {
			if (resultObject != null && resultObject.getString("status").equals("success")) {
				if (!resultObject.isNull("policy")) {
					JSONObject policyObject = resultObject.getJSONObject("policy");
					Policy policy = new Policy(policyObject); 
					getPolicyResult = new GetPolicyResult(true, true, policy);
				} else {
					getPolicyResult = new GetPolicyResult(true, false, null);
				}
			} else {
				logger.debug("Get register policy fail");
				getPolicyResult = new GetPolicyResult(false, false, null);
			}
		} catch (JSONException e) {
		}
		return getPolicyResult;
		
	}
	
	/**
	 * Returns the client's result unchanged after logging it.
	 */
	public boolean acceptPolicy(int policyId) {
		boolean success = satWebClient.acceptPolicy(policyId);
		logger.debug("Accept policy {} is success = {}", policyId, success);
		return success;
	}
}
