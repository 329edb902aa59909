/*
 * Replacement (not the real product's server): the in-memory data of the replacement servers in
 * this folder (RestServer, SideServer, and the IM server). Users, passwords, tokens, friends,
 * groups and their messages, gifts, wallets and red packets, profile resources and files, and an
 * outbox standing in for e-mail. One instance per JVM (ChatStore.get()); every method is
 * synchronized on it.
 */
package stubs.server;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps all state in plain maps and lists inside one shared instance, with ids drawn from
 * counters: the first registered user gets uid 400001 and the first group gid 100001, while group
 * messages, resources, red packets and nextId all draw from one shared sequence. Login and payment
 * passwords are stored as SHA-256 hex digests and checked by hashing the given password again. A
 * session token expires lazily: uidOfToken reads the lifetime property at each call and drops a
 * token older than it. Wallets are created on first access, with balances keyed by upper-cased
 * currency. split turns an amount into whole-cent shares, and the last share takes whatever
 * remains.
 */
public final class ChatStore {
    private static final ChatStore INSTANCE = new ChatStore();

    public static ChatStore get() {
        return INSTANCE;
    }

    private final SecureRandom random = new SecureRandom();
    private final AtomicLong uidSeq = new AtomicLong(400000);
    private final AtomicLong gidSeq = new AtomicLong(100000);
    private final AtomicLong idSeq = new AtomicLong(1);

    // ------------------------------------------------------------------ records
    public static class User {
        public String uid, mail, pswHash, nickname, sex = "1", whatsUp, userDesc, avatarFileName,
                registerTime, latestLoginTime, maxFriend = "500";
    }

    public static class FriendLink {
        public String remark, mobileNum, moreDesc;
    }

    public static class Token {
        public String token, uid;
        public long issuedAt;
    }

    public static class Group {
        public String gid, name, ownerUid, ownerName, notice, noticeUpdateUid, noticeUpdateNick, noticeUpdateTime,
                createUserName, createTime, noAddFriend = "0";
        public int retentionDays = 0;
        public int maxMemberCount = 500;
        public final LinkedHashMap<String, Member> members = new LinkedHashMap<>();
    }

    public static class Member {
        public String uid, nickname, nicknameInGroup;
    }

    /** A group message as the IM server stores it (and REST 1008/26/8, 1016/25/22 read it). */
    public static class GroupMsg {
        public long id;
        public String gid, srcUid, nickname, content, fingerprint, parentFp;
        public int msgType;
        public long time;
        public boolean shared;
    }

    public static class Mail {
        public final String to, subject, body;
        public final long time = System.currentTimeMillis();

        Mail(String to, String subject, String body) {
            this.to = to;
            this.subject = subject;
            this.body = body;
        }
    }

    public static class Resource {
        public String id, uid, fileName, resType;
        public long size, time;
    }

    public static class RedPacket {
        public String id, senderUid, receiverUid, groupId, exclusiveUid, currency, message, tradeNo;
        public BigDecimal amount;
        public int count, type, status; // status 0 pending, 1 paid, 2 finished, 3 expired
        public long createdAt;
        public final LinkedHashMap<String, BigDecimal> claims = new LinkedHashMap<>();
        public final List<BigDecimal> shares = new ArrayList<>();
    }

    public static class Wallet {
        public String payPassword;
        public final Map<String, BigDecimal> balances = new HashMap<>();
    }

    // ------------------------------------------------------------------ data
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    final Map<String, LinkedHashMap<String, FriendLink>> friends = new HashMap<>();
    final Set<String> online = new HashSet<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final List<GroupMsg> groupMsgs = new ArrayList<>();
    final List<Mail> outbox = new ArrayList<>();
    final Map<String, Resource> resources = new LinkedHashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, RedPacket> packets = new LinkedHashMap<>();
    final Map<String, Wallet> wallets = new HashMap<>();
    final Map<String, Integer> scores = new HashMap<>();
    final List<String[]> giftRecords = new ArrayList<>();
    final Map<String, String[]> payments = new LinkedHashMap<>();

    // ------------------------------------------------------------------ settings (read at each use)
    static long tokenTtlMillis() {
        return Long.getLong("chat.rest.tokenTtlSeconds", 7L * 24 * 3600) * 1000L;
    }

    // ------------------------------------------------------------------ users & passwords
    static String hash(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(String.valueOf(s).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isEmail(String s) {
        return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    static String now() {
        return String.valueOf(System.currentTimeMillis());
    }

    /** @return the new uid, or "-1" for an invalid e-mail, "0" when the e-mail is already used */
    public synchronized String register(String mail, String psw, String nickname, String sex) {
        if (!isEmail(mail)) return "-1";
        if (findByMail(mail) != null) return "0";
        User u = new User();
        u.uid = String.valueOf(uidSeq.incrementAndGet());
        u.mail = mail.trim().toLowerCase();
        u.pswHash = hash(psw);
        u.nickname = nickname;
        u.sex = sex;
        u.registerTime = now();
        users.put(u.uid, u);
        return u.uid;
    }

    public synchronized User user(String uid) {
        return uid == null ? null : users.get(uid);
    }

    public synchronized User findByMail(String mail) {
        if (mail == null) return null;
        for (User u : users.values()) {
            if (mail.trim().equalsIgnoreCase(u.mail)) return u;
        }
        return null;
    }

    /** The user named by uid or e-mail. */
    public synchronized User findByLoginName(String loginName) {
        User u = user(loginName);
        return u != null ? u : findByMail(loginName);
    }

    public synchronized boolean checkPassword(User u, String psw) {
        return u != null && psw != null && hash(psw).equals(u.pswHash);
    }

    public synchronized void setPassword(User u, String psw) {
        u.pswHash = hash(psw);
    }

    public synchronized String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    // ------------------------------------------------------------------ session tokens
    public synchronized String issueToken(String uid) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        Token t = new Token();
        t.token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        t.uid = uid;
        t.issuedAt = System.currentTimeMillis();
        tokens.put(t.token, t);
        return t.token;
    }

    /** @return the uid of a valid (known, not expired) token, else null */
    public synchronized String uidOfToken(String token) {
        Token t = token == null ? null : tokens.get(token);
        if (t == null) return null;
        if (System.currentTimeMillis() - t.issuedAt > tokenTtlMillis()) {
            tokens.remove(token);
            return null;
        }
        return t.uid;
    }

    public synchronized void revokeToken(String token) {
        if (token != null) tokens.remove(token);
    }

    // ------------------------------------------------------------------ presence (kept by the IM server)
    public synchronized void setOnline(String uid, boolean on) {
        if (on) online.add(uid); else online.remove(uid);
    }

    public synchronized boolean isOnline(String uid) {
        return online.contains(uid);
    }

    // ------------------------------------------------------------------ friends
    public synchronized boolean areFriends(String a, String b) {
        return friends.containsKey(a) && friends.get(a).containsKey(b);
    }

    public synchronized void makeFriends(String a, String b) {
        friends.computeIfAbsent(a, k -> new LinkedHashMap<>()).putIfAbsent(b, new FriendLink());
        friends.computeIfAbsent(b, k -> new LinkedHashMap<>()).putIfAbsent(a, new FriendLink());
    }

    public synchronized void deleteFriends(String a, String b) {
        if (friends.containsKey(a)) friends.get(a).remove(b);
        if (friends.containsKey(b)) friends.get(b).remove(a);
    }

    public synchronized List<String> friendUids(String uid) {
        return new ArrayList<>(friends.getOrDefault(uid, new LinkedHashMap<>()).keySet());
    }

    public synchronized FriendLink friendLink(String uid, String friendUid) {
        LinkedHashMap<String, FriendLink> m = friends.get(uid);
        return m == null ? null : m.get(friendUid);
    }

    // ------------------------------------------------------------------ groups
    public synchronized Group createGroup(String ownerUid, String ownerName) {
        Group g = new Group();
        g.gid = String.valueOf(gidSeq.incrementAndGet());
        g.ownerUid = ownerUid;
        g.ownerName = ownerName;
        g.createUserName = ownerName;
        g.createTime = now();
        groups.put(g.gid, g);
        return g;
    }

    public synchronized Group group(String gid) {
        return gid == null ? null : groups.get(gid);
    }

    public synchronized void removeGroup(String gid) {
        groups.remove(gid);
    }

    public synchronized List<Group> groupsOf(String uid) {
        List<Group> r = new ArrayList<>();
        for (Group g : groups.values()) if (g.members.containsKey(uid)) r.add(g);
        return r;
    }

    public synchronized void addMember(Group g, String uid, String nickname) {
        if (g.members.containsKey(uid)) return;
        Member m = new Member();
        m.uid = uid;
        User u = user(uid);
        m.nickname = nickname != null && !nickname.isEmpty() ? nickname : (u != null ? u.nickname : uid);
        g.members.put(uid, m);
    }

    /** Group member uids (for the IM server's fan-out). */
    public synchronized List<String> memberUids(String gid) {
        Group g = group(gid);
        return g == null ? new ArrayList<>() : new ArrayList<>(g.members.keySet());
    }

    /** Stores a group message (called by the IM server for each group message it relays). */
    public synchronized GroupMsg addGroupMessage(String gid, String srcUid, String nickname, int msgType,
                                                 String content, String fingerprint, String parentFp, long time) {
        GroupMsg m = new GroupMsg();
        m.id = idSeq.incrementAndGet();
        m.gid = gid;
        m.srcUid = srcUid;
        m.nickname = nickname;
        m.msgType = msgType;
        m.content = content;
        m.fingerprint = fingerprint;
        m.parentFp = parentFp;
        m.time = time;
        groupMsgs.add(m);
        return m;
    }

    public synchronized List<GroupMsg> groupMessages(String gid) {
        List<GroupMsg> r = new ArrayList<>();
        for (GroupMsg m : groupMsgs) if (m.gid.equals(gid)) r.add(m);
        return r;
    }

    // ------------------------------------------------------------------ outbox (stands in for e-mail)
    public synchronized void sendMail(String to, String subject, String body) {
        outbox.add(new Mail(to, subject, body));
    }

    /** The mails sent to an address, oldest first. */
    public synchronized List<Mail> mailsTo(String to) {
        List<Mail> r = new ArrayList<>();
        for (Mail m : outbox) if (m.to.equalsIgnoreCase(to)) r.add(m);
        return r;
    }

    // ------------------------------------------------------------------ profile resources & files
    public synchronized Resource addResource(String uid, String resType, String fileName, byte[] data) {
        Resource r = new Resource();
        r.id = String.valueOf(idSeq.incrementAndGet());
        r.uid = uid;
        r.resType = resType;
        r.fileName = fileName;
        r.size = data.length;
        r.time = System.currentTimeMillis();
        resources.put(r.id, r);
        files.put("res/" + uid + "/" + fileName, data);
        return r;
    }

    public synchronized void putFile(String key, byte[] data) {
        files.put(key, data);
    }

    public synchronized byte[] file(String key) {
        return files.get(key);
    }

    // ------------------------------------------------------------------ wallets (pay-wallet balances)
    public synchronized Wallet wallet(String uid) {
        return wallets.computeIfAbsent(uid, k -> new Wallet());
    }

    /** Puts money into a wallet (what a top-up at the wallet provider does). */
    public synchronized void deposit(String uid, String currency, String amount) {
        Wallet w = wallet(uid);
        w.balances.merge(currency.toUpperCase(), new BigDecimal(amount), BigDecimal::add);
    }

    public synchronized void setPayPassword(String uid, String payPassword) {
        wallet(uid).payPassword = hash(payPassword);
    }

    public synchronized BigDecimal balance(String uid, String currency) {
        return wallet(uid).balances.getOrDefault(currency.toUpperCase(), BigDecimal.ZERO);
    }

    /** @return null when done, else the reason it was refused */
    public synchronized String pay(String uid, String payPassword, String currency, BigDecimal amount) {
        Wallet w = wallet(uid);
        if (w.payPassword == null) return "payment password not set";
        if (payPassword == null || !hash(payPassword).equals(w.payPassword)) return "payment password incorrect";
        if (amount.signum() <= 0) return "invalid amount";
        BigDecimal bal = balance(uid, currency);
        if (bal.compareTo(amount) < 0) return "insufficient balance";
        w.balances.put(currency.toUpperCase(), bal.subtract(amount));
        return null;
    }

    public synchronized void credit(String uid, String currency, BigDecimal amount) {
        wallet(uid).balances.merge(currency.toUpperCase(), amount, BigDecimal::add);
    }

    // ------------------------------------------------------------------ red packets
    public synchronized RedPacket newPacket() {
        RedPacket p = new RedPacket();
        p.id = "RP" + idSeq.incrementAndGet();
        p.tradeNo = "T" + System.currentTimeMillis() + idSeq.incrementAndGet();
        p.createdAt = System.currentTimeMillis();
        packets.put(p.id, p);
        return p;
    }

    public synchronized RedPacket packet(String id) {
        return id == null ? null : packets.get(id);
    }

    /**
     * Splits an amount into count shares of at least one cent: equal shares for type 1/3, random
     * shares for type 2 (lucky).
     */
    synchronized List<BigDecimal> split(BigDecimal amount, int count, boolean lucky) {
        List<BigDecimal> r = new ArrayList<>();
        long cents = amount.movePointRight(2).setScale(0, RoundingMode.DOWN).longValue();
        long left = cents;
        for (int i = 0; i < count; i++) {
            int rest = count - i;
            long share;
            if (rest == 1) {
                share = left;
            } else if (lucky) {
                long max = Math.max(1, (left / rest) * 2);
                share = 1 + (long) (random.nextDouble() * (max - 1));
                share = Math.min(share, left - (rest - 1));
            } else {
                share = left / rest;
            }
            r.add(BigDecimal.valueOf(share, 2));
            left -= share;
        }
        return r;
    }

    public synchronized int addScore(String uid, int delta) {
        int s = scores.getOrDefault(uid, 0) + delta;
        scores.put(uid, s);
        return s;
    }

    long nextId() {
        return idSeq.incrementAndGet();
    }
}
