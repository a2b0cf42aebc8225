/*
 * Lets a downloader start on wifi or ethernet, on mobile data only after code 1 arrives through
 * notify, and otherwise publishes code 2 and cancels it. Without approval on mobile it publishes
 * code 1 and refuses the start until notify(1) restarts it.
 */
package de.dortevo.university.mobile.languageapplication.download;

import de.dortevo.university.mobile.languageapplication.management.NetworkManager;

import org.jalvavo.instancefactory.Inject;
import org.jalvavo.instancefactory.InstanceFactory;
import org.jalvavo.instancefactory.ManualInjectOnly;

@ManualInjectOnly
public class DownloaderStateMachine {


    @Inject
    protected final NetworkManager networkManager = null;


    protected Downloader downloader;


    protected boolean mobileDownloadApproved;


    public DownloaderStateMachine() {
        super();

        InstanceFactory.inject(this);
    }


    public void initialize(final Downloader downloader) {
        this.downloader = downloader;
    }


    /**
     * Called from Downloader.start on every start attempt, so the network is checked each time.
     */
    boolean approveStart() {
        if (networkManager.isWifi() || networkManager.isEthernet()) {
            return true;
        } else if (networkManager.isMobile()) {
            if (mobileDownloadApproved) {
                return true;
            } else {
                downloader.notification(1);
                return false;
            }
        } else {
            downloader.notification(2);
            // ChapterDownloader answers cancel by reporting STATUS_CANCEL, which makes
            // DownloadKeeper drop it and move on to the next.
            downloader.cancel();
            return false;
        }
    }


    void notify(final int notification) {
        if (notification == 1) {
            mobileDownloadApproved = true;

            downloader.notification(0);

            // The approval is stored in this instance only, so it applies to this downloader and
            // not to others.
            downloader.start();
        }
    }


}
