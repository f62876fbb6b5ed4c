package examples;

import com.ibm.juno.core.ObjectMap;
import com.ibm.juno.microservice.Resource;
import com.ibm.juno.microservice.RestMicroservice;
import com.ibm.juno.server.RestGuard;
import com.ibm.juno.server.RestRequest;
import com.ibm.juno.server.annotation.Property;
import com.ibm.juno.server.annotation.RestMethod;
import com.ibm.juno.server.annotation.RestResource;
import com.ibm.juno.server.filters.Filterable;
import com.ibm.juno.server.filters.Introspectable;
import com.ibm.juno.server.filters.Traversable;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Example of a REST resource served by {@link RestMicroservice}: a small list of people at /directory/people,
 * walked into, filtered and introspected by the resource's filters, and a guarded /directory/admin.
 * Start: {@code java -cp ... examples.PeopleDirectory [directory.cfg]}.
 */
@RestResource(
	path = "/directory",
	label = "People directory",
	description = "A small list of people",
	nls = "PeopleDirectory",
	filters = { Traversable.class, Filterable.class, Introspectable.class },
	properties = { @Property(name = "RestServlet.allowMethodParam", value = "OPTIONS") }
)
public class PeopleDirectory extends Resource {

	private static final long serialVersionUID = 1L;

	private final List<Person> people = Arrays.asList(
		new Person("Ann", 34, "Lyon"), new Person("Bob", 27, "Oslo"), new Person("carl", 45, "Lyon"), new Person("Dora", 19, "Graz"));

	public static void main(String[] args) throws Exception {
		new RestMicroservice(args.length > 0 ? args : new String[] {"directory.cfg"}).start();
	}

	@RestMethod(name = "GET", path = "/people/*", rc = {200, 404})
	public List<Person> getPeople() {
		return people;
	}

	@RestMethod(name = "GET", path = "/admin", guards = AdminGuard.class, rc = {200, 403})
	public ObjectMap getSummary() {
		double age = 0;
		for (Person p : people)
			age += p.getAge();
		return new ObjectMap().append("count", people.size()).append("averageAge", age / people.size())
			.append("config", getConfig().getString("REST/resources"));
	}

	/** Lets in the requests sent with the header "X-Role: admin" (a real guard would check the signed-in user). */
	public static class AdminGuard implements RestGuard {
		@Override
		public boolean isRequestAllowed(RestRequest req) {
			return "admin".equals(req.getHeader("X-Role"));
		}
	}

	/** A person of the directory. */
	public static class Person implements Serializable {
		private static final long serialVersionUID = 1L;
		private String name, city;
		private int age;

		public Person(String name, int age, String city) {
			this.name = name;
			this.age = age;
			this.city = city;
		}

		public String getName() {
			return name;
		}

		public int getAge() {
			return age;
		}

		public String getCity() {
			return city;
		}

		public String greet(String who) {
			return "Hello " + who + ", I am " + name + " from " + city + ".";
		}
	}
}
