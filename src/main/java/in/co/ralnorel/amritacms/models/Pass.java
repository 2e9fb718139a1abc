/*
 * Plain data holder for one pass request: who applied, the type and occasion, the time range, the
 * reason, hostel and room, several status strings, and entry, exit and creation times. Screens
 * read it through the getters and getSearchKey. hostelName and roomNo are reached only through
 * getSearchKey.
 */
package in.co.ralnorel.amritacms.models;

public class Pass {
    private long id;
    /**
     * Every value is kept as text, dates included. PassRepository.getUsed treats both null and the
     * text "null" in enteredAt as no entry recorded.
     */
    private String caStatus, enteredAt, exitedAt, from, occasion, to, reason, hostelName, roomNo, wardenStatus, requestStatus, cfwStatus, createdAt, passType, name, rollNo, classAdvisorName, actedOnByName, wardenName;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setCaStatus(String caStatus) {
        this.caStatus = caStatus;
    }

    public String getEnteredAt() {
        return enteredAt;
    }

    public void setEnteredAt(String enteredAt) {
        this.enteredAt = enteredAt;
    }

    public void setExitedAt(String exitedAt) {
        this.exitedAt = exitedAt;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getOccasion() {
        return occasion;
    }

    public void setOccasion(String occasion) {
        this.occasion = occasion;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setHostelName(String hostelName) {
        this.hostelName = hostelName;
    }

    public void setRoomNo(String roomNo) {
        this.roomNo = roomNo;
    }

    public void setWardenStatus(String wardenStatus) {
        this.wardenStatus = wardenStatus;
    }

    public String getRequestStatus() {
        return requestStatus;
    }

    public void setRequestStatus(String requestStatus) {
        this.requestStatus = requestStatus;
    }

    public void setCfwStatus(String cfwStatus) {
        this.cfwStatus = cfwStatus;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getPassType() {
        return passType;
    }

    public void setPassType(String passType) {
        this.passType = passType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRollNo() {
        return rollNo;
    }

    public void setRollNo(String rollNo) {
        this.rollNo = rollNo;
    }

    public void setClassAdvisorName(String classAdvisorName) {
        this.classAdvisorName = classAdvisorName;
    }

    public void setActedOnByName(String actedOnByName) {
        this.actedOnByName = actedOnByName;
    }

    public void setWardenName(String wardenName) {
        this.wardenName = wardenName;
    }

    // What a search of passes matches against
    public String getSearchKey() {
        // Fields are joined with single spaces. A null field appears as the word null; for
        // example, a pass with no room ends in " null".
        return name + " " + rollNo + " " + occasion + " " + reason + " " + hostelName + " " + roomNo;
    }
}
