package la.nilai.friendlinksync.extension;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * The plug-in's own mirror of the Link kind that Halo's links plug-in owns, so the extension client
 * reads and writes those links.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "core.halo.run", version = "v1alpha1", kind = "Link", plural = "links", singular = "link")
public class LinkMirror extends AbstractExtension {

    private LinkSpec spec;

    @Data
    public static class LinkSpec {
        private String url;
        private String displayName;
        private String logo;
        private String description;
        private String groupName;
        private Integer priority;
    }
}
