package com.vt77.questbattle.connect;

import java.util.HashMap;

/**
 *  Request params for backend api.
 */

public class RequestParams extends HashMap<String, String> {

}
