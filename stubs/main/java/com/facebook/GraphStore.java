/*
 * Stand-in for the Facebook Android SDK 3.x, which is served only as an Android archive and whose
 * sign-in and Graph calls need Facebook's servers. Only the members this app calls exist. Sign-in
 * opens a session at once for a stand-in user; Graph requests are answered by GraphStore, a small
 * in-memory stand-in of the Graph calls the app makes.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory stand-in of the Graph calls the app makes: the signed-in user "me" and its friends,
 * uploaded photos and feed posts, each stored under an id.
 */
final class GraphStore {
	/** in the order they were stored, so lists come oldest first */
	private static final Map<String, Map<String, Object>> sObjects = new LinkedHashMap<String, Map<String, Object>>();
	private static final List<String> sFriendIds = new ArrayList<String>();
	private static int sNextId = 1000;

	static {
		addUser("me", "Robin Stand-in", "Robin");
		sFriendIds.add(addUser("101", "Kim Sample", "Kim"));
		sFriendIds.add(addUser("102", "Alex Muster", "Alex"));
		sFriendIds.add(addUser("103", "Sam Example", "Sam"));
	}

	private GraphStore() {
	}

	private static String addUser(String id, String name, String firstName) {
		Map<String, Object> user = new HashMap<String, Object>();
		user.put("id", id);
		user.put("name", name);
		user.put("first_name", firstName);
		sObjects.put(id, user);
		return id;
	}

	/**
	 * Answers one request: GET reads an object ("me/friends" the friends, a feed its posts), POST
	 * stores the parameters as a new object under a new id, which is the answer.
	 */
	static synchronized Response answer(Session session, String graphPath, Bundle parameters, HttpMethod method) {
		if (session == null || !session.isOpened())
			return new Response(null, new FacebookRequestError("No open session"));
		if (method == HttpMethod.POST) {
			Map<String, Object> object = new HashMap<String, Object>();
			for (String key : parameters.keySet())
				object.put(key, parameters.get(key));
			object.put("id", String.valueOf(sNextId++));
			object.put("target", graphPath);
			sObjects.put((String) object.get("id"), object);
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("id", object.get("id"));
			return new Response(GraphObject.Factory.create(result, GraphObject.class), null);
		}
		if (graphPath.equals("me/friends") || graphPath.endsWith("/feed")) {
			List<GraphObject> data = new ArrayList<GraphObject>();
			for (Map<String, Object> object : sObjects.values())
				if (graphPath.equals("me/friends") ? sFriendIds.contains(object.get("id")) : graphPath.equals(object.get("target")))
					data.add(GraphObject.Factory.create(object, GraphObject.class));
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("data", data);
			return new Response(GraphObject.Factory.create(result, GraphObject.class), null);
		}
		Map<String, Object> object = sObjects.get(graphPath);
		if (object == null)
			return new Response(null, new FacebookRequestError("Unknown object: " + graphPath));
		return new Response(GraphObject.Factory.create(object, GraphObject.class), null);
	}
}
