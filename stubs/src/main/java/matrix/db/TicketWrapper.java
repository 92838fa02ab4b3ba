// Stand-in for the ENOVIA client API, which can't be had here: a checkout ticket, which here
// names the files to check out, one a line.
package matrix.db;

public class TicketWrapper {
  public TicketWrapper(String ticket) {
    this.ticket = ticket;
  }

  public String getTicket() {
    return ticket;
  }

  private final String ticket;
}
