package com.wellaren.data.forum;

/**
 * One forum module's account: the signed-in user and the forum's info, filled in place by the
 * repository's loads. Flags are "1" for yes; a method whose data hasn't loaded answers no.
 */
public class ForumAccountData {

    public static class User {
        public String id;
        public String name;
        public String avatarUrl;
    }

    public static class ForumInfo {
        public String signUpFlag;
        public String peopleFlag;
        public String searchFlag;
        public String messageFlag;
        public String conversationFlag;
        public String availableFlag;
    }

    public final long moduleId;
    public volatile User user;
    public volatile ForumInfo forumInfo;

    public ForumAccountData(long moduleId) {
        this.moduleId = moduleId;
    }

    public boolean isSignedIn() {
        return user != null;
    }

    public boolean isSearchEnabled() {
        return forumInfo != null && "1".equals(forumInfo.searchFlag);
    }

    public boolean canMessage() {
        return forumInfo != null && "1".equals(forumInfo.messageFlag);
    }

    public boolean canConverse() {
        return forumInfo != null && "1".equals(forumInfo.conversationFlag);
    }

    public boolean isForumUnavailable() {
        return forumInfo != null && !"1".equals(forumInfo.availableFlag);
    }
}
