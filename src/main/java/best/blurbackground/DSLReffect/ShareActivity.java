/*
 * Shows the image at the "share_path" URI and sends it to a share target the user picks. Each
 * button stores a numeric code in shareTarget and calls shareToTarget. For app-specific codes,
 * shareToTarget first checks that the app's package is installed, then builds an ACTION_SEND
 * intent carrying the URI as EXTRA_STREAM and aimed at that package. The "more" code goes through
 * shareImage to a system chooser, and the mail code opens a chooser without naming a package. When
 * the network is up and ads are enabled, a native ad is shown, either the preloaded one or one
 * loaded on demand, and onDestroy releases it.
 */
package best.blurbackground.DSLReffect;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import best.blurbackground.DSLReffect.unified.GalaxyAdsUtils;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.io.IOException;

import ads.NativeAdHolder;

public class ShareActivity extends AppCompatActivity {
    /**
     * Codes 1, 2, 3 and 7 are app-specific targets, 4 is the generic chooser and 5 is mail; 6 and
     * any other value do nothing.
     */
    private int shareTarget;
    private Uri shareUri;
    private Bitmap sharedBitmap;
    NativeAdView nativeAdView;
    NativeAdHolder adHolder;
    NativeAd nativeAd;
    /**
     * True only when the native ad was requested on demand in onCreate.
     */
    boolean adNotLoaded = false;
    GalaxyAdsUtils adsUtils = MyApplication.getInstance().getAdsUtils();

    /**
     * Reports false only when the package manager throws NameNotFoundException; any successful
     * lookup counts as installed.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        boolean installed = true;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    private void onTwitterClick(View v) {
        shareTarget = 1;
        shareToTarget();
    }

    private void onInstagramClick(View v) {
        shareTarget = 2;
        shareToTarget();
    }

    private void onWhatsAppClick(View v) {
        shareTarget = 3;
        shareToTarget();
    }

    private void onMailClick(View v) {
        shareTarget = 5;
        shareToTarget();
    }

    private void onFacebookClick(View v) {
        shareTarget = 7;
        shareToTarget();
    }

    private void onMoreClick(View v) {
        shareTarget = 4;
        shareToTarget();
    }

    /**
     * Every case returns. A missing app gives a long toast naming it, and a failed start gives a
     * short error toast, so one tap never falls through to the next case.
     */
    public void shareToTarget() {
        switch (shareTarget) {
            case 1:
                if (!isPackageInstalled("com.twitter.android")) {
                    Toast.makeText(getApplicationContext(), "Twitter is not currently installed on your phone", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    Intent twitterIntent = new Intent(Intent.ACTION_SEND);
                    twitterIntent.putExtra(Intent.EXTRA_STREAM, this.shareUri);
                    twitterIntent.setType("image/jpeg");
                    twitterIntent.setPackage("com.twitter.android");
                    // This case wraps its package-bound intent in a chooser titled "Share Image",
                    // while the other app cases start their intent directly.
                    startActivity(Intent.createChooser(twitterIntent, "Share Image"));
                    return;
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Internal Error", Toast.LENGTH_SHORT).show();
                    return;
                }
            case 2:
                if (!isPackageInstalled("com.instagram.android")) {
                    Toast.makeText(getApplicationContext(), "Instagram is not currently installed on your phone", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    Intent instagramIntent = new Intent(Intent.ACTION_SEND);
                    // The wildcard type here differs from the image/jpeg that the other app cases
                    // declare.
                    instagramIntent.setType("image/*");
                    instagramIntent.putExtra(Intent.EXTRA_STREAM, this.shareUri);
                    instagramIntent.setPackage("com.instagram.android");
                    startActivity(instagramIntent);
                    return;
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Internal Error", Toast.LENGTH_SHORT).show();
                    return;
                }
            case 3:
                if (!isPackageInstalled("com.whatsapp")) {
                    Toast.makeText(getApplicationContext(), "WhatsApp is not currently installed on your phone", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    Intent whatsAppIntent = new Intent();
                    whatsAppIntent.setAction(Intent.ACTION_SEND);
                    whatsAppIntent.setPackage("com.whatsapp");
                    whatsAppIntent.putExtra(Intent.EXTRA_STREAM, this.shareUri);
                    whatsAppIntent.setType("image/jpeg");
                    // Only this case grants the receiving app read access to the URI.
                    whatsAppIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(whatsAppIntent);
                    return;
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Internal Error", Toast.LENGTH_SHORT).show();
                    return;
                }
            case 4:
                shareImage("image/*", "");
                return;
            case 5:
                // No install check is made here; whichever apps accept the intent appear in the
                // chooser.
                try {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("plain/text");
                    // The image is attached only when a URI was parsed, but the fixed EXTRA_TEXT
                    // is always sent.
                    if (this.shareUri != null) {
                        emailIntent.putExtra(Intent.EXTRA_STREAM, this.shareUri);
                    }

                    emailIntent.putExtra(Intent.EXTRA_TEXT, "Happy Birthday");
                    startActivity(Intent.createChooser(emailIntent, "Sending email..."));
                    return;
                } catch (Throwable t) {
                    Toast.makeText(getApplicationContext(), "Request failed try again: " + t.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
            case 7:
                if (!isPackageInstalled("com.facebook.katana")) {
                    Toast.makeText(getApplicationContext(), "Facebook is not currently installed on your phone", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    // A second lookup with no flags. If it throws NameNotFoundException, the catch
                    // shows the not-updated toast instead of starting the intent.
                    getPackageManager().getPackageInfo("com.facebook.katana", 0);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, this.shareUri);
                    intent.setType("image/jpeg");
                    intent.setPackage("com.facebook.katana");
                    startActivity(intent);
                    return;
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Facebook Not Updated", Toast.LENGTH_SHORT).show();
                    return;
                }
            case 6:
            // Code 6 and any unknown code leave without sharing.
            default:
                return;
        }
    }

    public void shareImage(String type, String msg) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(type);
        share.putExtra(Intent.EXTRA_STREAM, this.shareUri);
        share.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(Intent.createChooser(share, "Share to"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        CardView halfAd = findViewById(R.id.half_ad);
        // Without network, or with ads turned off, the whole ad card is hidden and no ad objects
        // are created.
        if (!BlurUtils.isNetworkAvailable(getApplicationContext())||!adsUtils.isAdsEnabled()) {
            halfAd.setVisibility(View.GONE);
        } else {
            FrameLayout adframe = findViewById(R.id.frameLayout);
            TextView adtxt = findViewById(R.id.adload);
            // Reuses the preloaded native ad when it is ready. Otherwise it loads one into the
            // frame on demand, and adNotLoaded records that so onDestroy also releases that ad.
            adHolder = adsUtils.nativeAdHolder;
            if (adHolder != null && adHolder.isLoaded()) {
                nativeAd = adHolder.getNativeAd();
                LayoutInflater inflater = getLayoutInflater();
                nativeAdView = (NativeAdView) inflater.inflate(R.layout.ad_unified, null);
                // The inflated root is searched for the view with id ad, and that child becomes
                // the NativeAdView passed to showNativeAd.
                nativeAdView = nativeAdView.findViewById(R.id.ad);
                adsUtils.showNativeAd(adframe, nativeAdView, adtxt, nativeAd);
            } else {
                adNotLoaded = true;
                adsUtils.loadNativeAd(adframe, adtxt);
            }
        }

        // The URI comes from a string extra and is used both for the preview and for every share
        // intent.
        this.shareUri = Uri.parse(getIntent().getStringExtra("share_path"));
        ImageView preview = findViewById(R.id.pager);

        try {
            // If getBitmap fails, sharedBitmap stays null and the preview gets null.
            this.sharedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), this.shareUri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        preview.setImageBitmap(this.sharedBitmap);
        LinearLayout twitterLayout = findViewById(R.id.twitter_layout);
        LinearLayout instagramLayout = findViewById(R.id.instagram_layout);
        LinearLayout whatsAppLayout = findViewById(R.id.whatsapp_layout);
        LinearLayout mailLayout = findViewById(R.id.mail_layout);
        LinearLayout facebookLayout = findViewById(R.id.facebook_layout);
        LinearLayout moreLayout = findViewById(R.id.more_layout);
        twitterLayout.setOnClickListener(v -> onTwitterClick(v));
        instagramLayout.setOnClickListener(v -> onInstagramClick(v));
        whatsAppLayout.setOnClickListener(v -> onWhatsAppClick(v));
        mailLayout.setOnClickListener(v -> onMailClick(v));
        facebookLayout.setOnClickListener(v -> onFacebookClick(v));
        moreLayout.setOnClickListener(v -> onMoreClick(v));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adsUtils != null) {
            adsUtils.destroy();
            // destroyNativeAd is called only for an ad loaded on demand by this screen; the
            // preloaded one is not destroyed through the helper here.
            if (adNotLoaded) {
                adsUtils.destroyNativeAd();
            }
            adsUtils = null;
        }
        // Only the references are dropped here; the NativeAd object itself is not destroyed.
        if (nativeAd != null) {
            nativeAd = null;
        }
        if (adHolder != null) {
            adHolder = null;
        }

        // nativeAdView is non-null only when the preloaded native ad was shown.
        if (nativeAdView != null) {
            nativeAdView.destroy();
            nativeAdView = null;
        }

    }
}
