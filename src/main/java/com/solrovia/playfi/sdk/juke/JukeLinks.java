package com.solrovia.playfi.sdk.juke;

/**
 * Follows Juke resources by link relation.
 */
public final class JukeLinks {

    private JukeLinks() {
    }

    /**
     * The address of the first link with the relation, looked up in the links, then in the link
     * templates; null when neither has it.
     */
    public static String findHref(Link[] links, Link[] templates, String rel) {
        for (Link[] list : new Link[][]{links, templates}) {
            if (list != null) {
                for (Link link : list) {
                    if (link != null && rel.equals(link.getRel())) {
                        return link.getHref();
                    }
                }
            }
        }
        return null;
    }
}
