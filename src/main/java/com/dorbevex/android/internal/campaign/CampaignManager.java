package com.dorbevex.android.internal.campaign;

import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.network.InAppTemplateManager;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.storage.Database;

import java.util.Date;

/**
 * Finds the campaigns that views of the host app show by themselves.
 */
public class CampaignManager {

    private final Database database;

    public CampaignManager(Hub hub) {
        this.database = hub.getDatabase();
    }

    /**
     * @return The newest embedded template campaign that has started, is not viewed and whose
     * template is downloaded, or null. The campaign given is marked viewed.
     */
    public InAppTemplateCampaign getEmbeddedCampaign() {
        Date now = new Date();
        for (InAppTemplateCampaign campaign : database.loadInAppTemplateCampaigns()) {
            // A campaign whose start date is exactly now already counts as started.
            if (campaign.isEmbedded() && !campaign.isViewed() && !campaign.getStartDate().after(now)
                    && InAppTemplateManager.isReadyForDisplay(campaign)) {
                database.markCampaignAsViewed(campaign);
                return campaign;
            }
        }
        return null;
    }
}
