/*
 * Lists the cookie names the code knows about, each paired with a free-text description. getName
 * returns the cookie name sent to browsers, and this often differs from the constant's name; for
 * example AT is "at" and MOBILE_COOKIE_NAME is "GU_MOB". Lookups must therefore use getName()
 * rather than name(). Two flags have defaults that some constants override. Four constants (GU_MI,
 * GU_MY, AT, GU_ME) report themselves as authentication tokens. Nine constants, namely those four
 * plus POLL, SECTION_SUPER, SCHOOL_SURVEY, R1_ME and R1_MI, report that they are not edge-cache
 * safe. All the other constants keep the defaults of false and true.
 */
package com.gu.cookies;

public enum CookieNames {
    GU_MI("GU_MI", "ID: ?") {
        @Override
        public Boolean isAuthenticationToken() {
            return true;
        }
        @Override
        public boolean isEdgeCacheSafe() {
            return false;
        }
    },
    GU_MY("GU_MY", "ID: ?") {
        @Override
        public Boolean isAuthenticationToken() {
            return true;
        }
        @Override
        public boolean isEdgeCacheSafe() {
            return false;
        }
    },
    AT("at", "ID, R2: Talkboards") {
        @Override
        public Boolean isAuthenticationToken() {
            return true;
        }
        @Override
        public boolean isEdgeCacheSafe() {
            return false;
        }
    },
    GU_ME("GU_ME", "ID: ?") {
        @Override
        public Boolean isAuthenticationToken() {
            return true;
        }
        @Override
        public boolean isEdgeCacheSafe() {
            return false;
        }
    },
    POLL("GU_PL", "R2: records if you have submitted a poll") {
        @Override
        public boolean isEdgeCacheSafe() {
            return false;
        }
    },
    SECTION_SUPER("sectionSuperCookie", "R2: ?") {
        @Override
        public boolean isEdgeCacheSafe() {
            return false;
        }
    },
    SCHOOL_SURVEY("GU_SCH_SRVY_ID", "R2: ?") {
        @Override
        public boolean isEdgeCacheSafe() {
            return false;
        }
    },
    R1_ME("R1_ME", "R1, R2: ?") {
        @Override
        public boolean isEdgeCacheSafe() {
            return false;
        }
    },
    R1_MI("R1_MI", "R1, R2: ?") {
        @Override
        public boolean isEdgeCacheSafe() {
            return false;
        }
    },
    GU_ID("GU_ID", "ID: set when a visitor hits id.newssite.example to store a return URL once they've successfully signed in."),
    GU_ST("GU_ST", "ID: GU stack cookie. Set when a visitor signs up to a package, stores a stack of return URLs."),
    SC_GU_ID("SC_GU_ID", "ID: set when a visitor wants to edit their dashboard, which requires a second sign in process."),
    MOBILE_COOKIE_NAME("GU_MOB", "R2, m.newssite.example: stops redirects to the mobile site."),
    FACEBOOK_APP_OPT_OUT("GU_FB", "R2, Facebook: stops redirects to Facebook"),
    USER_EDITION("GU_EDITION", "R2: stores an edition override for visitors"),
    TRUE_PREVIEW("GU_TRUEPRV", "R2: In velocity"),
    AUTO_REFRESH("autoRefresh", "R2: In velocity"),
    GU_VIDEO_SETTINGS("GU_VIDEO_SETTINGS", "R2: In velocity"),
    SONGS_IVE_HEARD("songsIveHeard", "R2: In velocity"),
    GU_OMNITURE("GU_OMNITURE", "?"),
    OAX("OAX", "?"),
    GU_LOCATION("GU_LOCATION", "?"),
    USER_TRACKING_COOKIE("GU_MU", "?"),
    USER_SIGNED_OUT("GU_SO", "?");

    /**
     * The browser-facing cookie name, set once in the constructor.
     */
    private String name;
    @SuppressWarnings({"UnusedDeclaration"})
    private final String description;

    CookieNames(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns a boxed Boolean, not a primitive, so callers comparing it should unbox or use
     * equals.
     */
    public Boolean isAuthenticationToken() {
        return false;
    }
    
    /**
     * Defaults to true; constants that override this to return false mark cookies whose presence
     * should keep a response out of shared caches.
     */
    public boolean isEdgeCacheSafe() {
        return true;
    }
}
