/*
 * Shows a web app from one fixed origin in a WebView under a header and status line, and lets that
 * page print labels on a network printer over raw TCP. The page posts JSON requests through a web
 * message listener, and handle checks them on the UI thread. A single background executor then
 * opens the socket, records the job and streams each label, while reply posts the result to the
 * page and the status line. The printing flag allows one job at a time and blocks the settings
 * dialog meanwhile, and stored job ids stop the same job being sent twice. File uploads use a
 * chooser that can also offer the camera and is completed in onActivityResult.
 */
package lt.ixtedor.gamyba;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String ORIGIN="https://app.example";
    /**
     * Closes a print socket after 60 seconds, so a stalled connect or write fails instead of
     * holding the print slot forever.
     */
    private final ScheduledExecutorService watchdog=Executors.newSingleThreadScheduledExecutor();
    /**
     * chooser holds the page's pending upload callback and cameraUri the file a camera capture
     * would write; both are cleared once a result is delivered.
     */
    private WebView web; private ValueCallback<Uri[]> chooser; private Uri cameraUri; private TextView status; private SharedPreferences prefs;
    private boolean trusted(Uri u){return "https".equals(u.getScheme())&&ORIGIN.equals("https://"+u.getHost())&&(u.getPort()==-1||u.getPort()==443)&&u.getUserInfo()==null;}

    @Override public void onCreate(Bundle s){super.onCreate(s); prefs=getSharedPreferences("printer",MODE_PRIVATE);
        getWindow().setStatusBarColor(Color.rgb(32,50,71)); getWindow().setNavigationBarColor(Color.rgb(32,50,71));
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        // Pads the root by the system bars, so the header and page are not drawn under the status
        // or navigation bar.
        root.setOnApplyWindowInsetsListener((v,i)->{v.setPadding(i.getSystemWindowInsetLeft(),i.getSystemWindowInsetTop(),i.getSystemWindowInsetRight(),i.getSystemWindowInsetBottom());return i.consumeSystemWindowInsets();});
        root.setBackgroundColor(Color.WHITE);
        LinearLayout header=new LinearLayout(this); header.setPadding(8,4,8,4); header.setGravity(Gravity.CENTER_VERTICAL); header.setBackgroundColor(Color.rgb(32,50,71));
        TextView title=new TextView(this); title.setText("DIRBTUVĖ"); title.setTextSize(18); title.setTextColor(Color.WHITE); header.addView(title,new LinearLayout.LayoutParams(0,48,1));
        Button printerButton=new Button(this); printerButton.setText("Spausdintuvas"); printerButton.setOnClickListener(v->settings()); header.addView(printerButton);
        Button refresh=new Button(this); refresh.setText("↻"); refresh.setContentDescription("Atnaujinti langą"); refresh.setOnClickListener(v->web.reload()); header.addView(refresh,new LinearLayout.LayoutParams(56,48)); root.addView(header);
        status=new TextView(this); status.setPadding(12,5,12,5); status.setTextSize(12); status.setText("58 × 59 mm · "+(prefs.getString("ip","").isEmpty()?"Nustatykite spausdintuvą":prefs.getString("ip",""))); root.addView(status);
        web=new WebView(this); root.addView(web,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1)); setContentView(root);
        WebSettings ws=web.getSettings(); ws.setJavaScriptEnabled(true); ws.setDomStorageEnabled(true); ws.setAllowFileAccess(false); ws.setAllowContentAccess(true); ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); ws.setSafeBrowsingEnabled(true); ws.setMediaPlaybackRequiresUserGesture(true); ws.setUserAgentString(ws.getUserAgentString()+" IxtedorAndroid/1.0"); WebView.setWebContentsDebuggingEnabled(false);
        android.webkit.CookieManager.getInstance().setAcceptCookie(true); android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(web,false);
        // Subframe loads and trusted main-frame pages stay in the WebView. Other https, mailto and
        // tel links go to an external app, and any other scheme is dropped, because true cancels
        // the load either way. Errors are shown only for main-frame loads, so a failed subresource
        // does not overwrite the status line.
        web.setWebViewClient(new WebViewClient(){@Override public void onPageFinished(WebView v,String u){android.webkit.CookieManager.getInstance().flush();} @Override public void onReceivedError(WebView v,WebResourceRequest r,WebResourceError e){if(r.isForMainFrame())status.setText("Nepavyko atverti. Patikrinkite internetą ir atnaujinkite langą.");} @Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){if(!r.isForMainFrame())return false;if(trusted(r.getUrl()))return false;String s=r.getUrl().getScheme();if("https".equals(s)||"mailto".equals(s)||"tel".equals(s))try{startActivity(new Intent(Intent.ACTION_VIEW,r.getUrl()));}catch(Exception ignored){}return true;}});
        // An earlier pending callback is answered with null first, since the page waits until each
        // callback gets a value. A camera intent that writes into a cache file shared through
        // FileProvider is offered next to the page's own picker. Request code 41 ties the result
        // to onActivityResult, and if no chooser can start, the callback is released at once.
        web.setWebChromeClient(new WebChromeClient(){@Override public boolean onShowFileChooser(WebView v,ValueCallback<Uri[]> cb,FileChooserParams p){if(chooser!=null)chooser.onReceiveValue(null);chooser=cb;Intent i=p.createIntent();i.addCategory(Intent.CATEGORY_OPENABLE);ArrayList<Intent>x=new ArrayList<>();try{File d=new File(getCacheDir(),"photos");d.mkdirs();File f=File.createTempFile("kokybe-",".jpg",d);cameraUri=FileProvider.getUriForFile(MainActivity.this,getPackageName()+".files",f);Intent c=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);c.putExtra(MediaStore.EXTRA_OUTPUT,cameraUri);c.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);if(c.resolveActivity(getPackageManager())!=null)x.add(c);}catch(Exception ignored){}Intent ch=Intent.createChooser(i,"Pasirinkite failą arba fotografuokite");ch.putExtra(Intent.EXTRA_INITIAL_INTENTS,x.toArray(new Intent[0]));try{startActivityForResult(ch,41);}catch(Exception e){chooser.onReceiveValue(null);chooser=null;}return true;}});
        // Besides the origin rule given to the listener, a request is handled only from the main
        // frame, when both its source and the page now loaded pass trusted.
        if(WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)){WebViewCompat.addWebMessageListener(web,"IxtedorPrint",Collections.singleton(ORIGIN),(v,m,source,main,reply)->{if(main&&trusted(source)&&trusted(Uri.parse(web.getUrl()==null?"":web.getUrl())))handle(m.getData(),reply);});} else status.setText("Atnaujinkite Android System WebView, kad veiktų tiesioginis spausdinimas.");
        web.loadUrl(ORIGIN+"/mano-darbai");
    }
    /**
     * Runs on the UI thread because the print task calls it from the executor; it also reports
     * whether a printer is set and the dots per mm, so the page can size its bitmaps.
     */
    private void reply(JavaScriptReplyProxy r,String id,boolean ok,String msg){runOnUiThread(()->{if(isDestroyed())return;try{r.postMessage(new JSONObject().put("id",id).put("ok",ok).put("message",msg).put("configured",!prefs.getString("ip","").isEmpty()).put("dotsPerMm",prefs.getInt("dots",8)).toString());status.setText(msg);}catch(Exception ignored){}});}
    /**
     * Input over 16,000,000 characters is refused before parsing. A request whose id fails the
     * pattern gets no reply at all, since the reply could not be matched to it.
     */
    private void handle(String raw,JavaScriptReplyProxy r){String id="";try{if(raw==null||raw.length()>16_000_000)throw new IOException("Per didelė spausdinimo užduotis."); JSONObject o=new JSONObject(raw); id=o.getString("id"); if(!id.matches("[A-Za-z0-9_-]{1,80}"))return; String a=o.getString("action");
        if(a.equals("status")){reply(r,id,true,prefs.getString("ip","").isEmpty()?"Nustatykite spausdintuvą":"Spausdintuvas: "+prefs.getString("ip",""));return;}
        if(a.equals("settings")){settings();reply(r,id,true,"Išsaugojęs spausdintuvą, spauskite spausdinti.");return;}
                // Each bitmap must be 1 bit per dot at 58 × 59 mm: at 8 dots/mm that is 464 × 472
                // dots, so 58 × 472 = 27376 bytes; at 12 it is 87 × 708 = 61596 bytes, about 82128
                // Base64 characters, under the 110000 limit. Copies are 1–1000 each and 1000 in
                // total. The job is saved as started before any byte is sent, so a failure after
                // that reports partial output, and a job seen before is refused rather than
                // printed twice. The finally block always frees the print slot.
                if(!a.equals("print"))throw new IOException("Nežinomas veiksmas."); if(prefs.getString("ip","").isEmpty()){settings();reply(r,id,false,"Pirmiausia įrašykite spausdintuvo IP adresą.");return;} final String ip=prefs.getString("ip",""), jobId=id; final int port=prefs.getInt("port",9100), dots=prefs.getInt("dots",8), w=58*dots,h=59*dots; final InetAddress addr=PrinterProtocol.localAddress(ip); JSONArray pages=o.getJSONArray("pages");if(pages.length()<1||pages.length()>200)throw new IOException("Pasirinkite iki 200 skirtingų pozicijų."); final ArrayList<byte[]> imgs=new ArrayList<>(); final ArrayList<Integer> copies=new ArrayList<>(); int total=0; for(int i=0;i<pages.length();i++){JSONObject p=pages.getJSONObject(i); if(p.getInt("width")!=w||p.getInt("height")!=h)throw new IOException("Pasikeitė spausdintuvo raiška. Paruoškite lipdukus iš naujo."); int c=p.getInt("copies"); if(c<1||c>1000||(total+=c)>1000)throw new IOException("Vienu kartu galima iki 1000 lipdukų."); String data=p.getString("bitmap"); if(data.length()>110_000)throw new IOException("Per didelis lipduko vaizdas."); byte[] b=Base64.decode(data,Base64.DEFAULT); if(b.length!=(w/8)*h)throw new IOException("Netinkamas lipduko vaizdas."); imgs.add(b); copies.add(c);} final int totalLabels=total; if(!printing.compareAndSet(false,true))throw new IOException("Palaukite, kol bus perduota ankstesnė užduotis."); if(prefs.contains("job_"+id)){printing.set(false);throw new IOException("Ši užduotis jau buvo perduodama. Prieš kartodami patikrinkite lipdukus.");} status.setText("Siunčiama spausdintuvui…"); executor.execute(()->{boolean confirmed=false;int sent=0;ScheduledFuture<?> abort=null;try(Socket s=new Socket()){abort=watchdog.schedule(()->{try{s.close();}catch(IOException ignored){}},60,TimeUnit.SECONDS);s.connect(new InetSocketAddress(addr,port),5000);s.setSoTimeout(5000);s.setTcpNoDelay(true);if(!rememberJob(jobId))throw new IOException("Nepavyko išsaugoti užduoties būsenos.");confirmed=true;OutputStream out=s.getOutputStream();for(int i=0;i<imgs.size();i++){PrinterProtocol.label(out,w,h,imgs.get(i),copies.get(i));sent+=copies.get(i);}prefs.edit().putString("job_"+jobId,"sent").apply();reply(r,jobId,true,"Spausdintuvui perduota "+sent+" lipdukų. Patikrinkite atspaudą.");}catch(Exception e){reply(r,jobId,false,(confirmed?"Ryšys nutrūko. Perduota iki "+sent+" iš "+totalLabels+" lipdukų; dalis galėjo atsispausdinti. Prieš kartodami patikrinkite. ":"Nepavyko prisijungti prie spausdintuvo. Patikrinkite IP, Wi-Fi ir ar spausdintuvas įjungtas. ")+e.getMessage());}finally{if(abort!=null)abort.cancel(false);printing.set(false);}});
        }catch(Exception e){reply(r,id,false,e.getMessage()==null?"Nepavyko paruošti spausdinimo.":e.getMessage());}}

    /**
     * Keys without a timestamp sort as 0 and go first; the oldest entries are dropped until fewer
     * than 100 remain, so at most 100 are kept. commit writes at once and returns whether it
     * succeeded, which matters because printing waits on it.
     */
    private boolean rememberJob(String id){ArrayList<String>k=new ArrayList<>();for(String key:prefs.getAll().keySet())if(key.startsWith("job_"))k.add(key);Collections.sort(k,Comparator.comparingLong(n->prefs.getLong("time_"+n,0)));SharedPreferences.Editor e=prefs.edit();while(k.size()>=100){String old=k.remove(0);e.remove(old).remove("time_"+old);}return e.putString("job_"+id,"started").putLong("time_job_"+id,System.currentTimeMillis()).commit();}

    /**
     * Adds a caption and a single-line input to root and returns the input so the caller can read
     * it later.
     */
    private EditText field(LinearLayout root,String label,String value,boolean number){TextView l=new TextView(this);l.setText(label);root.addView(l);EditText e=new EditText(this);e.setSingleLine();e.setText(value);e.setInputType(number?InputType.TYPE_CLASS_NUMBER:InputType.TYPE_CLASS_TEXT);root.addView(e);return e;}
    /**
     * Refuses to open while a job is sending, so the address, port or resolution cannot change in
     * the middle of a print. The spinner's position 0 maps to 8 dots/mm and 1 to 12.
     */
    private void settings(){if(printing.get()){Toast.makeText(this,"Palaukite, kol baigsis siuntimas.",Toast.LENGTH_LONG).show();return;}LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(32,12,32,12);TextView info=new TextView(this);info.setText("TSC tinklo spausdintuvas · TSPL\nAdresas išsaugomas tik šioje planšetėje. Planšetė ir spausdintuvas turi būti tame pačiame tinkle."); root.addView(info); EditText ip=field(root,"Spausdintuvo IP adresas",prefs.getString("ip",""),false); EditText port=field(root,"Prievadas",String.valueOf(prefs.getInt("port",9100)),true); TextView rl=new TextView(this);rl.setText("Spausdintuvo raiška");root.addView(rl);Spinner res=new Spinner(this);res.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"203 dpi (TE210)","300 dpi (TE310)"}));res.setSelection(prefs.getInt("dots",8)==8?0:1);root.addView(res); TextView note=new TextView(this);note.setText("Lipdukas 58 × 59 mm. Tarpo jutiklio kalibravimas ir spausdintuvo poslinkis išlieka pagal esamus nustatymus.");root.addView(note);
        // Buttons get their listeners only after the dialog is shown, so a validation error keeps
        // it open and appears on the IP field. Save and test share the same checks. The test only
        // opens a connection on the executor and reports the result, while save stores the printer
        // and resets the expected bitmap size.
        AlertDialog d=new AlertDialog.Builder(this).setTitle("Spausdintuvas").setView(root).setPositiveButton("Išsaugoti",null).setNeutralButton("Patikrinti ryšį",null).setNegativeButton("Uždaryti",null).create();d.setOnShowListener(x->{View.OnClickListener l=v->{try{String host=ip.getText().toString().trim();InetAddress a=PrinterProtocol.localAddress(host);int p=Integer.parseInt(port.getText().toString());if(p<1024||p>65535)throw new IOException("Prievadas turi būti 1024–65535.");if(v==d.getButton(AlertDialog.BUTTON_NEUTRAL)){executor.execute(()->{try(Socket s=new Socket()){s.connect(new InetSocketAddress(a,p),5000);runOnUiThread(()->Toast.makeText(this,"Ryšys pasiekiamas. Bandomąjį lipduką spausdinkite iš užsakymo.",Toast.LENGTH_LONG).show());}catch(Exception e){runOnUiThread(()->Toast.makeText(this,"Ryšio nėra. Patikrinkite IP, prievadą ir Wi-Fi.",Toast.LENGTH_LONG).show());}});return;}prefs.edit().putString("ip",host).putInt("port",p).putInt("dots",res.getSelectedItemPosition()==0?8:12).apply();status.setText("Spausdintuvas: "+host);d.dismiss();}catch(Exception e){ip.setError(e.getMessage());}};d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(l);d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(l);});d.show();}

    /**
     * A successful result with no picked file means the camera was used, so the capture file is
     * returned; a cancel passes null so the page can choose again.
     */
    @Override protected void onActivityResult(int q,int r,Intent d){super.onActivityResult(q,r,d);if(q==41&&chooser!=null){Uri[]out=null;if(r==RESULT_OK&&(out=WebChromeClient.FileChooserParams.parseResult(r,d))==null&&cameraUri!=null)out=new Uri[]{cameraUri};chooser.onReceiveValue(out);chooser=null;cameraUri=null;}}
    @Override public void onBackPressed(){if(web.canGoBack())web.goBack();else super.onBackPressed();}
    @Override public boolean onCreateOptionsMenu(Menu m){m.add("Atnaujinti").setOnMenuItemClickListener(i->{web.reload();return true;});return true;}
    /**
     * One thread runs print jobs and connection tests one after another.
     */
    private final ExecutorService executor=Executors.newSingleThreadExecutor();
    /**
     * Set by handle on the UI thread and cleared by the print task, so it is atomic.
     */
    private final AtomicBoolean printing=new AtomicBoolean(false);
    /**
     * Any pending upload is answered before the WebView is destroyed, and both executors are shut
     * down with the activity.
     */
    @Override protected void onDestroy(){if(chooser!=null)chooser.onReceiveValue(null);web.destroy();executor.shutdown();watchdog.shutdown();super.onDestroy();}
}
