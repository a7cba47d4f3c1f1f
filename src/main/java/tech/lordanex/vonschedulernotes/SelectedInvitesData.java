package tech.lordanex.vonschedulernotes;

/**
 * One invitee of an event, by name and e-mail.
 */
public class SelectedInvitesData {
    private String name;
    String email;

    SelectedInvitesData(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
