/*
 * Drives the library end to end from the plugin folder. A handler for the module contacts is
 * initialized and sent twice, the second time with its parameters replaced by a new contact. Then
 * a data source for the module contacts_list sends once, and its parsed records are read one by
 * one. Each object needs initialize before sendRequest.
 */
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import com.calvodex.integrations.HttpDataSource;
import com.calvodex.integrations.HttpRequestResponseHandler;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.Record;
import com.calvodex.integrations.RecordHolder;

/**
 * Adds two contacts with HttpRequestResponseHandler, then reads them back as records through an
 * HttpDataSource. Settings: example/plugins/demo (run with -Dplugin.dir=example/plugins).
 */
public class Example {

    public static void main(String[] args) throws Exception {
        HttpRequestResponseHandler handler = new HttpRequestResponseHandler(new IntegrationContext("demo", "contacts"));
        handler.initialize();
        System.out.println("Added " + handler.sendRequest());
        Map<String, String> second = new HashMap<String, String>();
        second.put("name", "Alan Turing");
        second.put("city", "Wilmslow");
        // The map replaces the parameters for the sends that follow, so the second request carries
        // this contact.
        handler.setParameters(second);
        System.out.println("Added " + handler.sendRequest());

        ContactsDataSource contacts = new ContactsDataSource(new IntegrationContext("demo", "contacts_list"));
        contacts.initialize();
        contacts.sendRequest();
        while (contacts.hasNext()) {
            System.out.println("Record " + contacts.next());
        }
    }

    /** Turns the JSON array the API answers into records. */
    static class ContactsDataSource extends HttpDataSource {

        ContactsDataSource(IntegrationContext context) {
            super(context);
        }

        @Override
        public String sendRequest() throws Exception {
            String rawData = super.sendRequest();
            // The answer must be a JSON array of objects, and each object becomes one Record; an
            // empty array sets no records, so the loop in main prints nothing.
            JSONArray array = new JSONArray(rawData);
            RecordHolder holder = new RecordHolder();
            for (int i = 0; i < array.length(); i++) {
                Record record = new Record();
                record.putAll(array.getJSONObject(i).toMap());
                holder.addRecord(record);
            }
            setAllRecords(holder);
            return rawData;
        }
    }
}
