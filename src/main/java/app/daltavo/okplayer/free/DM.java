/*
 * Keeps a list of SupportInfo entries read from a Firebase Realtime Database and fills in their
 * URLs on demand. loadSupportData reads child "a", decrypts each value into a title keyed by its
 * database key, and sends COMPLETE through InterfaceUtils. loadSupportDetail then reads "b"/id,
 * decrypts a URL, stores it on the matching entry and sends that entry's index. setEmptyUrl clears
 * an entry's URL, writes its encrypted title under "c"/id and raises a flag that callers read and
 * reset. Both reads finish asynchronously, so the list holds data only after the matching event
 * arrives.
 */
package app.daltavo.okplayer.free;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;

public class DM {
    private ArrayList<SupportInfo> supportList;
    private Context context;
    private DatabaseReference mDatabase;
    /**
     * Set by setEmptyUrl only when an entry matched; cleared only through setEmptyUrlState.
     */
    private boolean isEmptyUrlState = false;

    public DM(Context context) {
        this.context = context;
        this.mDatabase = FirebaseDatabase.getInstance().getReference();
        this.supportList = new ArrayList<SupportInfo>();
    }
    public void loadSupportData(){
        this.mDatabase.child("a").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // When child "a" is absent, the list keeps its old entries and no event is sent.
                if(snapshot.exists()) {
                    supportList.clear();
                    // Child "a" must hold a map of keys to values; the cast sits outside the try
                    // below.
                    HashMap<String, Object> map = (HashMap<String, Object>) snapshot.getValue();
                    // An entry that fails to decode is skipped; the others stay, and COMPLETE is
                    // sent.
                    for(String vKey: map.keySet()){
                        try {
                            Object vData = map.get(vKey);
                            String vTitle = AES256Cipher.AES_Decode(vData.toString(), Constants.PRIVATE_KEY);
                            // The database key becomes the id and the decrypted text the title,
                            // with an empty URL until loadSupportDetail sets one. List order
                            // follows the HashMap's key order, which is not sorted.
                            SupportInfo n = new SupportInfo(vKey,vTitle,"");
                            supportList.add(n);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    InterfaceUtils.sendEvent(new String[]{"loadSupportData","COMPLETE"});
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    public void loadSupportDetail(String id){
        this.mDatabase.child("b").child(id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if(snapshot.exists()) {

                    // A decode failure is caught below, so no event is sent for this id.
                    try {
                        String vUrl = AES256Cipher.AES_Decode(snapshot.getValue().toString(), Constants.PRIVATE_KEY);

                        // Stays 0 when no entry has this id: the event then names index 0 and no
                        // URL is stored, so loadSupportData must have filled the list first.
                        int findIndex = 0;
                        for(int v=0; v<supportList.size(); v++){
                            String vId = supportList.get(v).getId();
                            if(vId.equals(id)){
                                findIndex = v;
                                supportList.get(v).setUrl(vUrl);
                                break;
                            }
                        }
                        // The index goes out as text; a match at the third entry sends "2".
                        InterfaceUtils.sendEvent(new String[]{"loadSupportDetail",findIndex+""});
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    public void reportInfo(String id,String title){
        try{
            String vUrl = AES256Cipher.AES_Encode(title, Constants.PRIVATE_KEY);
            // Line breaks in the encoder output are stripped before the text is stored as the
            // value of "c"/id.
            vUrl = vUrl.replace("\n","");
            this.mDatabase.child("c").child(id).setValue(vUrl);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Only the first entry with this id is changed; if none matches, nothing is written and the
     * flag keeps its value.
     */
    public void setEmptyUrl(String id){
        boolean vFindStatus = false;
        for(int v=0; v<supportList.size(); v++){
            String vId = supportList.get(v).getId();
            if(vId.equals(id)){

                supportList.get(v).setUrl("");
                reportInfo(id,supportList.get(v).getTitle());

                vFindStatus = true;
                break;
            }
        }
        if(vFindStatus)
            isEmptyUrlState = true;
    }

    /**
     * Throws IndexOutOfBoundsException when p is outside the current list.
     */
    public SupportInfo getTargetSupport(int p){
        return supportList.get(p);
    }

    /**
     * Returns the live list, not a copy; each successful loadSupportData clears and refills it.
     */
    public ArrayList<SupportInfo> getSupportList() {
        return supportList;
    }



    public boolean isEmptyUrlState() {
        return isEmptyUrlState;
    }

    public void setEmptyUrlState(boolean isEmptyUrlState) {
        this.isEmptyUrlState = isEmptyUrlState;
    }
}
