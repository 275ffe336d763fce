/*
 * Stand-in for the app's backend server (the PhoneLocator service with its user image folder, as
 * the app's Container URLs and services/GCMNotificationIntentService use it) and for GCM's
 * sending side. A small HTTP server on 127.0.0.1 keeping users, circles, memberships, sharing
 * policies, locations, pending invitations and photos in memory. It answers
 * POST <server>/PhoneLocator/<Name> and GET <server>/locator_userimages/<file>, and records every
 * push it would send through GCM in an outbox per device registration id, from which a test or
 * the start run takes it and broadcasts it to the app. Mails are recorded, not sent.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

	private static final String APP_PATH = "/PhoneLocator/";
	private static final String IMAGE_PATH = "/locator_userimages/";

	private static class User {
		int id;
		String firstName, lastName, email, password, contactNo, imagePath;
		String deviceId = "";
		String latitude = "0.0", longitude = "0.0", locationTime = "";
	}

	private static class Member {
		int userId, userTypeId, policyId;
	}

	private static class Circle {
		int id;
		String name;
		/** user id -> membership, in joining order */
		Map<Integer, Member> members = new LinkedHashMap<Integer, Member>();
	}

	private static class Invitation {
		int circleId, senderId, receiverId;
	}

	private final HttpServer server;
	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<Integer, Circle> circles = new LinkedHashMap<Integer, Circle>();
	private final List<Invitation> invitations = new ArrayList<Invitation>();
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private final Map<String, List<Map<String, String>>> outbox = new HashMap<String, List<Map<String, String>>>();
	private final List<String> mails = new ArrayList<String>();
	private int nextUserId = 1, nextCircleId = 1;
	private int latestVersion = 1;

	private BackendServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
	}

	/** Starts a backend on 127.0.0.1 on a free port. */
	public static BackendServer start() {
		try {
			BackendServer backend = new BackendServer();
			backend.server.start();
			return backend;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** "http://127.0.0.1:<port>/", the value for the system property locator.server. */
	public String serverUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** Returns and removes the pushes sent to this device registration id, oldest first. */
	public synchronized List<Map<String, String>> takePushes(String registrationId) {
		List<Map<String, String>> pushes = outbox.remove(registrationId);
		return pushes == null ? new ArrayList<Map<String, String>>() : pushes;
	}

	/** The latest app version that ApkVersion reports. */
	public synchronized void setLatestVersion(int version) {
		latestVersion = version;
	}

	/** The mails sendEmail would have sent, each "email:password". */
	public synchronized List<String> mails() {
		return new ArrayList<String>(mails);
	}

	/** The id of the user with this number, null when there is none. */
	public synchronized Integer userIdOf(String contactNo) {
		User user = userByContact(contactNo);
		return user == null ? null : user.id;
	}

	/** The device registration id the user last logged in with ("" before any login), null for no such user. */
	public synchronized String deviceIdOf(int userId) {
		User user = users.get(userId);
		return user == null ? null : user.deviceId;
	}

	/** The ids of the circles the user belongs to. */
	public synchronized List<Integer> circlesOf(int userId) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Circle circle : circles.values())
			if (circle.members.containsKey(userId))
				ids.add(circle.id);
		return ids;
	}

	/** The user's type in the circle (1 admin, 2 member), null when not a member. */
	public synchronized Integer userTypeOf(int circleId, int userId) {
		Circle circle = circles.get(circleId);
		Member member = circle == null ? null : circle.members.get(userId);
		return member == null ? null : member.userTypeId;
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (path.startsWith(IMAGE_PATH)) {
				byte[] image;
				synchronized (this) {
					image = images.get(path.substring(IMAGE_PATH.length()));
				}
				send(exchange, image == null ? 404 : 200, "image/jpeg", image == null ? new byte[0] : image);
				return;
			}
			Object reply = null;
			if (path.startsWith(APP_PATH) && "POST".equals(exchange.getRequestMethod())) {
				Form form = new Form(exchange.getRequestHeaders().getFirst("Content-Type"), body);
				synchronized (this) {
					reply = answer(path.substring(APP_PATH.length()), form);
				}
			}
			if (reply == null)
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			else
				send(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private Object answer(String name, Form form) throws JSONException {
		switch (name) {
		case "Verify": return verify(form);
		case "SignUp": return signUp(form);
		case "Login": return login(form);
		case "sendEmail": return sendEmail(form);
		case "ChangePassword": return changePassword(form);
		case "DeleteAccount": return deleteAccount(form);
		case "NewCircle": return newCircle(form);
		case "InviteFriend": return inviteFriend(form);
		case "AcceptInvitation": return acceptInvitation(form);
		case "NewMember": return newMember(form);
		case "LeaveCircle": return leaveCircle(form);
		case "RemoveMember": return removeMember(form);
		case "PolicyChange": return policyChange(form);
		case "RefreshLocation": return refreshLocation(form);
		case "RefreshLocationResponse": return refreshLocationResponse(form);
		case "LocationUpdated": return locationUpdated(form);
		case "Help": return help(form);
		case "UpdateProfile": return updateProfile(form);
		case "ApkVersion": return new JSONObject().put("latest_version", latestVersion);
		case "Chat": return chat(form);
		default: return null;
		}
	}

	// ---------------------------------------------------------------- requests

	private JSONObject verify(Form form) throws JSONException {
		User user = userByContact(form.get("contact_no"));
		if (user == null)
			return new JSONObject().put("user_exists", "no");
		return new JSONObject().put("user_exists", "yes").put("name", user.firstName)
				.put("password", user.password).put("email", user.email).put("user_id", user.id)
				.put("image_path", user.imagePath).put("last_name", user.lastName);
	}

	private JSONObject signUp(Form form) throws JSONException {
		if (userByContact(form.get("contact_no")) != null)
			return response("fail");
		User user = new User();
		user.id = nextUserId++;
		user.firstName = form.get("firstName");
		user.lastName = form.get("lastName");
		user.email = form.get("email");
		user.password = form.get("password");
		user.contactNo = form.get("contact_no");
		user.imagePath = form.get("imagePath");
		storeImage(form, user.imagePath);
		users.put(user.id, user);
		Circle circle = newCircle("Family");
		addMember(circle, user.id, 1);
		return response("success").put("user_id", user.id);
	}

	private JSONObject login(Form form) throws JSONException {
		User user = users.get(form.getInt("userIdForDetails"));
		if (user == null)
			return response("fail");
		String newDeviceId = form.get("newdeviceId");
		String oldDeviceId = user.deviceId;
		if (newDeviceId != null && !newDeviceId.equals(oldDeviceId)) {
			user.deviceId = newDeviceId;
			if (!oldDeviceId.isEmpty())
				pushTo(oldDeviceId, "deactivate_device", "receiver_device_id", oldDeviceId);
			JSONObject details = new JSONObject().put("updated_device_id", newDeviceId).put("user_id", user.id);
			pushAll(devices(mates(user.id)), "a_user_device_updated", "updation_details", one(details));
		}
		JSONObject reply = new JSONObject();
		for (Circle circle : circles.values())
			if (circle.members.containsKey(user.id))
				reply.put(String.valueOf(circle.id), new JSONArray().put(membersJson(circle)));
		return reply;
	}

	private JSONObject sendEmail(Form form) throws JSONException {
		String email = form.get("email");
		for (User user : users.values()) {
			if (user.email != null && user.email.equals(email)) {
				mails.add(email + ":" + form.get("password"));
				return response("success");
			}
		}
		return response("fail");
	}

	private JSONObject changePassword(Form form) throws JSONException {
		users.get(form.getInt("userID")).password = form.get("newPassword");
		return response("success");
	}

	private JSONObject deleteAccount(Form form) throws JSONException {
		int userId = form.getInt("userID");
		Set<Integer> others = mates(userId);
		JSONArray adminChanges = new JSONArray();
		for (Circle circle : new ArrayList<Circle>(circles.values())) {
			Member member = circle.members.remove(userId);
			if (member == null)
				continue;
			if (circle.members.isEmpty()) {
				deleteCircle(circle);
			} else if (member.userTypeId == 1) {
				Member newAdmin = circle.members.values().iterator().next();
				newAdmin.userTypeId = 1;
				adminChanges.put(new JSONObject().put("circle_id", circle.id).put("new_admin_id", newAdmin.userId));
			}
		}
		for (int i = invitations.size() - 1; i >= 0; i--)
			if (invitations.get(i).senderId == userId || invitations.get(i).receiverId == userId)
				invitations.remove(i);
		users.remove(userId);
		pushAll(devices(others), "an_user_account_deleted_synchronize", "user_id", userId,
				"new_admin_changes", adminChanges);
		return response("success");
	}

	private JSONObject newCircle(Form form) throws JSONException {
		Circle circle = newCircle(form.get("circle_name"));
		addMember(circle, form.getInt("user_id"), form.getInt("user_type_id"));
		return response("success").put("new_circle_id", circle.id);
	}

	private JSONObject inviteFriend(Form form) throws JSONException {
		User receiver = userByContact(form.get("reciever_contact_no"));
		if (receiver == null)
			return new JSONObject().put("success", 0);
		Circle circle = circles.get(form.getInt("circle_id"));
		User sender = users.get(adminOf(circle));
		Invitation invitation = new Invitation();
		invitation.circleId = circle.id;
		invitation.senderId = sender.id;
		invitation.receiverId = receiver.id;
		invitations.add(invitation);
		JSONObject data = new JSONObject().put("user_type_id", 2).put("first_name", sender.firstName)
				.put("request_receiver_id", receiver.id).put("contact_no", sender.contactNo)
				.put("circle_id", circle.id).put("circle_name", circle.name)
				.put("request_sender_id", sender.id);
		pushTo(receiver.deviceId, "add_circle_invitation", "receiver_device_id", receiver.deviceId,
				"invitation_message", sender.firstName + " invited you to join the group " + circle.name + ".",
				"notification_title", "Invitation from " + sender.firstName,
				"current_time", form.get("currentTime"), "add_circle_data", one(data));
		return new JSONObject().put("success", 1);
	}

	private JSONObject acceptInvitation(Form form) throws JSONException {
		int circleId = form.getInt("circle_id");
		int receiverId = form.getInt("request_receiver_id");
		Invitation invitation = null;
		for (Invitation each : invitations)
			if (each.circleId == circleId && each.receiverId == receiverId)
				invitation = each;
		Circle circle = circles.get(circleId);
		if (invitation == null || circle == null)
			return response("fail");
		for (int i = invitations.size() - 1; i >= 0; i--)
			if (invitations.get(i).circleId == circleId && invitations.get(i).receiverId == receiverId)
				invitations.remove(i);
		if (!circle.members.containsKey(receiverId))
			addMember(circle, receiverId, form.getInt("user_type_id"));
		return response("success").put(String.valueOf(circleId), new JSONArray().put(membersJson(circle)));
	}

	private JSONObject newMember(Form form) throws JSONException {
		Circle circle = circles.get(form.getInt("circle_id"));
		User user = users.get(form.getInt("user_id"));
		Member member = circle.members.get(user.id);
		JSONObject row = new JSONObject().put("id", user.id).put("first_name", user.firstName)
				.put("last_name", user.lastName).put("contact_no", user.contactNo)
				.put("image_path", user.imagePath).put("latitude", user.latitude)
				.put("longitude", user.longitude).put("device_id", user.deviceId)
				.put("policyID", member.policyId).put("location_time", user.locationTime);
		JSONObject data = new JSONObject().put(String.valueOf(circle.id), one(row));
		List<Integer> others = new ArrayList<Integer>(circle.members.keySet());
		others.remove((Integer) user.id);
		pushAll(devices(others), "new_member_added", "new_member_data", one(data),
				"new_member_message", user.firstName + " " + user.lastName + " joined the group " + circle.name + ".",
				"notification_title", "New member in " + circle.name,
				"current_time", form.get("currentTime"));
		return response("success");
	}

	private JSONObject leaveCircle(Form form) throws JSONException {
		Circle circle = circles.get(form.getInt("circleID"));
		int leavingId = form.getInt("leaving_member_id");
		if ("yes".equals(form.get("remove_circle"))) {
			deleteCircle(circle);
			return response("remove_circle").put("circleID", circle.id)
					.put("other_user_id", new JSONArray()).put("switch_admin", "no");
		}
		circle.members.remove(leavingId);
		List<Integer> others = new ArrayList<Integer>(circle.members.keySet());
		boolean switchAdmin = "yes".equals(form.get("switch_admin"));
		if (switchAdmin) {
			int newAdminId = form.getInt("newAdminID");
			circle.members.get(newAdminId).userTypeId = 1;
			JSONObject data = new JSONObject().put("new_admin_id", newAdminId).put("circle_id", circle.id)
					.put("user_type_id", 1).put("old_admin_id", leavingId);
			pushAll(devices(others), "admin_changed", "new_admin_data", one(data));
		} else {
			JSONObject data = new JSONObject().put("leaving_member_id", leavingId).put("circle_id", circle.id);
			pushAll(devices(others), "a_member_left", "member_left_data", one(data));
		}
		return response("success").put("circle_id", circle.id).put("other_user_id", new JSONArray(others))
				.put("switch_admin", switchAdmin ? "yes" : "no");
	}

	private JSONObject removeMember(Form form) throws JSONException {
		Circle circle = circles.get(form.getInt("circleID"));
		int removedId = form.getInt("removingUserID");
		circle.members.remove(removedId);
		List<Integer> others = new ArrayList<Integer>(circle.members.keySet());
		List<String> removedDevice = devices(Collections.singletonList(removedId));
		pushAll(removedDevice, "you_are_removed_from_circle",
				"data", one(new JSONObject().put("circle_id", circle.id)),
				"other_user_id", new JSONArray(others));
		pushAll(devices(others), "a_member_removed_from_circle",
				"data", one(new JSONObject().put("circle_id", circle.id).put("user_id", removedId)));
		return response("success");
	}

	private JSONObject policyChange(Form form) throws JSONException {
		Circle circle = circles.get(form.getInt("circleID"));
		int userId = form.getInt("userID");
		int policyId = form.getInt("policyID");
		circle.members.get(userId).policyId = policyId;
		List<Integer> others = new ArrayList<Integer>(circle.members.keySet());
		others.remove((Integer) userId);
		JSONObject data = new JSONObject().put("circleID", circle.id).put("policyID", policyId).put("userID", userId);
		pushAll(devices(others), "locationSharingPolicyChanged", "policy_changed_data", one(data));
		return response("success");
	}

	private JSONObject refreshLocation(Form form) throws JSONException {
		User user = users.get(form.getInt("userID"));
		pushTo(user.deviceId, "requestForUpdatedLocation", "requestFromDeviceID", form.get("requestFromDeviceID"));
		return response("success");
	}

	private JSONObject refreshLocationResponse(Form form) throws JSONException {
		User user = storeLocation(form);
		pushTo(form.get("requestFromDeviceID"), "gotAnUserRefreshedLocation", "userID", user.id,
				"latitude", user.latitude, "longitude", user.longitude, "location_time", user.locationTime);
		return response("success");
	}

	private JSONObject locationUpdated(Form form) throws JSONException {
		User user = storeLocation(form);
		Set<Integer> recipients = mates(user.id);
		recipients.add(user.id);
		JSONObject data = new JSONObject().put("new_lattitude", user.latitude).put("new_longitude", user.longitude)
				.put("moving_user_id", user.id).put("location_time", user.locationTime)
				.put("moving_user_name", user.firstName);
		pushAll(devices(recipients), "member_moved", "moving_member_data", one(data));
		return response("success");
	}

	private JSONObject help(Form form) throws JSONException {
		JSONObject request = new JSONObject(form.get("requestForHelp"));
		User needy = users.get(request.getInt("help_user_id"));
		List<Integer> recipients = new ArrayList<Integer>();
		JSONArray ids = request.getJSONArray("user_id");
		for (int i = 0; i < ids.length(); i++) {
			Object id = ids.get(i);
			recipients.add(id instanceof JSONObject ? ((JSONObject) id).getInt("user_id")
					: Integer.parseInt(id.toString()));
		}
		JSONObject data = new JSONObject().put("address", request.optString("address"))
				.put("name", needy.firstName).put("longitude", request.getString("longitude"))
				.put("latitude", request.getString("latitude"));
		pushAll(devices(recipients), "A_FRIEND_NEEDS_HELP", "needy_friend_data", one(data),
				"current_time", form.get("currentTime"));
		return response("success");
	}

	private JSONObject updateProfile(Form form) throws JSONException {
		User user = users.get(form.getInt("userID"));
		user.firstName = form.get("firstName");
		user.lastName = form.get("lastName");
		user.email = form.get("email");
		user.imagePath = form.get("imagePath");
		storeImage(form, user.imagePath);
		JSONObject data = new JSONObject().put("user_id", user.id).put("first_name", user.firstName)
				.put("last_name", user.lastName).put("image_path", user.imagePath);
		for (String device : devices(mates(user.id)))
			pushTo(device, "a_user_profile_updated", "updated_data", one(data));
		return response("success");
	}

	private JSONObject chat(Form form) throws JSONException {
		JSONObject data = new JSONObject(form.get("data"));
		String toUser = data.getString("TOUSER");
		pushTo(toUser, "CHAT", "FROM_USER_DEVICE_ID", data.getString("FROM_USER_DEVICE_ID"),
				"TOUSER", toUser, "senderName", data.optString("sender_name"),
				"CHATMESSAGE", data.getString("CHATMESSAGE"), "TIME_OF_CHAT", data.getString("TIME_OF_CHAT"));
		return response("success");
	}

	// ---------------------------------------------------------------- state helpers

	private static JSONObject response(String value) throws JSONException {
		return new JSONObject().put("response", value);
	}

	private static JSONArray one(JSONObject object) {
		return new JSONArray().put(object);
	}

	private User userByContact(String contactNo) {
		for (User user : users.values())
			if (user.contactNo.equals(contactNo))
				return user;
		return null;
	}

	private Circle newCircle(String name) {
		Circle circle = new Circle();
		circle.id = nextCircleId++;
		circle.name = name;
		circles.put(circle.id, circle);
		return circle;
	}

	private void addMember(Circle circle, int userId, int userTypeId) {
		Member member = new Member();
		member.userId = userId;
		member.userTypeId = userTypeId;
		member.policyId = 1;
		circle.members.put(userId, member);
	}

	private void deleteCircle(Circle circle) {
		circles.remove(circle.id);
		for (int i = invitations.size() - 1; i >= 0; i--)
			if (invitations.get(i).circleId == circle.id)
				invitations.remove(i);
	}

	private int adminOf(Circle circle) {
		for (Member member : circle.members.values())
			if (member.userTypeId == 1)
				return member.userId;
		return -1;
	}

	/** the other users sharing at least one circle with the user */
	private Set<Integer> mates(int userId) {
		Set<Integer> ids = new LinkedHashSet<Integer>();
		for (Circle circle : circles.values())
			if (circle.members.containsKey(userId))
				ids.addAll(circle.members.keySet());
		ids.remove(userId);
		return ids;
	}

	/** the device ids of those users who have logged in */
	private List<String> devices(Collection<Integer> userIds) {
		List<String> devices = new ArrayList<String>();
		for (int id : userIds) {
			User user = users.get(id);
			if (user != null && !user.deviceId.isEmpty() && !devices.contains(user.deviceId))
				devices.add(user.deviceId);
		}
		return devices;
	}

	private JSONArray membersJson(Circle circle) throws JSONException {
		JSONArray rows = new JSONArray();
		for (Member member : circle.members.values()) {
			User user = users.get(member.userId);
			rows.put(new JSONObject().put("user_id", user.id).put("first_name", user.firstName)
					.put("last_name", user.lastName).put("circle_name", circle.name)
					.put("user_type_id", member.userTypeId)
					.put("type", member.userTypeId == 1 ? "admin" : "member")
					.put("contact_no", user.contactNo).put("latitude", user.latitude)
					.put("longitude", user.longitude).put("image_path", user.imagePath)
					.put("policyID", member.policyId).put("device_id", user.deviceId)
					.put("location_time", user.locationTime));
		}
		return rows;
	}

	private User storeLocation(Form form) {
		User user = users.get(form.getInt("userID"));
		user.latitude = form.get("latitude");
		user.longitude = form.get("longitude");
		user.locationTime = form.get("location_time");
		return user;
	}

	/** keeps the uploaded "imagefile" under the file name that ends imagePath */
	private void storeImage(Form form, String imagePath) {
		byte[] image = form.files.get("imagefile");
		if (image == null)
			return;
		String file = imagePath == null ? form.fileNames.get("imagefile")
				: imagePath.substring(imagePath.lastIndexOf('/') + 1);
		images.put(file, image);
	}

	// ---------------------------------------------------------------- GCM outbox

	/** a push to each of these devices, carrying all_device_id (the recipients) */
	private void pushAll(List<String> devices, String kind, Object... extras) {
		Map<String, String> push = extras(kind, extras);
		push.put("all_device_id", new JSONArray(devices).toString());
		for (String device : devices)
			record(device, push);
	}

	/** a push to one device */
	private void pushTo(String device, String kind, Object... extras) {
		if (device != null && !device.isEmpty())
			record(device, extras(kind, extras));
	}

	private static Map<String, String> extras(String kind, Object... extras) {
		Map<String, String> push = new LinkedHashMap<String, String>();
		push.put("SM", kind);
		for (int i = 0; i < extras.length; i += 2)
			push.put((String) extras[i], String.valueOf(extras[i + 1]));
		return push;
	}

	private void record(String device, Map<String, String> push) {
		List<Map<String, String>> pushes = outbox.get(device);
		if (pushes == null) {
			pushes = new ArrayList<Map<String, String>>();
			outbox.put(device, pushes);
		}
		pushes.add(new LinkedHashMap<String, String>(push));
	}
}
