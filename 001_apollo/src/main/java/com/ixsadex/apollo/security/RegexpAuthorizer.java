package com.ixsadex.apollo.security;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Decides requests by matching their path against permission globs turned into regular
 * expressions. Holds no state.
 */
public class RegexpAuthorizer {

    public boolean isAuthorized(List<GlobPermission> permissions, String method, String path) {
        for (GlobPermission permission : permissions) {
            if (permission.getPath() != null && allowsMethod(permission.getMethods(), method)
                    && Pattern.matches(toRegex(permission.getPath()), path)) {
                return true;
            }
        }
        return false;
    }

    private static boolean allowsMethod(List<String> methods, String method) {
        if (methods == null || methods.isEmpty()) {
            return true;
        }
        for (String allowed : methods) {
            if ("*".equals(allowed) || allowed.equalsIgnoreCase(method)) {
                return true;
            }
        }
        return false;
    }

    static String toRegex(String glob) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);
            if (c == '*') {
                if (i + 1 < glob.length() && glob.charAt(i + 1) == '*') {
                    regex.append(".*");
                    i++;
                } else {
                    regex.append("[^/]*");
                }
            } else if (c == '?') {
                regex.append("[^/]");
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return regex.toString();
    }
}
