// Stand-in server (test code): the real server's samples, which sampler banks play. Each account
// keeps the samples it uploaded (service "samples": browse, new with the file "sample_file", a
// zipped WAV or a plain audio file, load, update, play, img, delete; "samples_save_bank" saves the
// banks with a sample's update). The files count in the account's storage (KB). In place of the
// real server's audio work: the pitch is a WAV's mean period, play answers the WAV's
// range as it is (other files whole), img draws its peaks. A loaded sampler bank gets the
// attributes of its sample (name, detected pitch, settings, owner).
package net.pellaro.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Element;

import net.pellaro.standin.Store.Account;

public class SamplerServices {

	public static class Sample {
		public final long id;
		public final Account owner;
		public final byte[] file;
		public String name, loopMode = "0";
		/** Asked for with the upload (the real server cleans the recording). */
		public boolean noiseReduction;
		public int userNote, userOct, apitchNote = -1, apitchOct = -1;
		public String sampleIni = "0", sampleEnd = "1";

		Sample(long id, Account owner, byte[] file) {
			this.id = id;
			this.owner = owner;
			this.file = file;
		}

		String xml() {
			return "<sample id=\"" + id + "\" name=\"" + Store.attr(name) + "\"/>";
		}
	}

	/** All samples, newest first. */
	public final List<Sample> samples = new ArrayList<Sample>();
	private final Store store;

	SamplerServices(Store store) {
		this.store = store;
	}

	public static SamplerServices register(final StandInServer server) {
		final SamplerServices sampler = new SamplerServices(server.store);
		final Store store = server.store;
		server.service("samples", new Service() {
			public Reply handle(Call call) throws Exception {
				Account account = store.account(call);
				synchronized (store) {
					return sampler.handle(account, call.action("parameters"), call.actionParams("parameters"), call.files.get("sample_file"));
				}
			}
		});
		server.service("samples_save_bank", new Service() {
			public Reply handle(Call call) throws Exception {
				Account account = store.account(call);
				synchronized (store) {
					Reply reply = CoreServices.saveBank(store, account, call.xml("parameters"));
					sampler.handle(account, call.action("parameters_sample"), call.actionParams("parameters_sample"), null);
					return reply;
				}
			}
		});
		server.service("load_bank", new Service() {
			public Reply handle(Call call) throws Exception {
				Account account = store.account(call);
				Reply reply = CoreServices.loadBank(store, account, call.xml("parameters"));
				synchronized (store) {
					return Reply.xml(sampler.withSamples(account, new String(reply.body, "UTF-8")));
				}
			}
		});
		return sampler;
	}

	/** The account's samples, newest first. */
	public List<Sample> of(Account account) {
		List<Sample> list = new ArrayList<Sample>();
		for (Sample sample : samples)
			if (sample.owner == account)
				list.add(sample);
		return list;
	}

	private Reply handle(Account account, String action, Map<String, String> params, byte[] upload) throws Exception {
		if ("browse".equals(action))
			return list(account);
		if ("new".equals(action))
			return upload(account, params, upload);
		Sample sample = find(params.get("sample"));
		if ("load".equals(action))
			return Reply.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><sample name=\"" + Store.attr(sample.name) + "\" user_note=\"" + sample.userNote
					+ "\" user_oct=\"" + sample.userOct + "\" apitch_note=\"" + (sample.apitchNote < 0 ? "" : sample.apitchNote) + "\" apitch_oct=\""
					+ (sample.apitchOct < 0 ? "" : sample.apitchOct) + "\" sample_ini=\"" + sample.sampleIni + "\" sample_end=\"" + sample.sampleEnd
					+ "\" loop_mode=\"" + sample.loopMode + "\"/>");
		if ("play".equals(action))
			return play(sample);
		if ("img".equals(action))
			return Reply.bytes(LoopServices.waveform(sample.file, 400, 100), "image/png");
		if (sample.owner != account)
			throw new ServiceError("error", "Sample " + sample.id + " is not yours");
		if ("update".equals(action)) {
			sample.name = params.get("name");
			sample.userNote = Integer.parseInt(params.get("user_note"));
			sample.userOct = Integer.parseInt(params.get("user_oct"));
			sample.sampleIni = params.get("sample_ini");
			sample.sampleEnd = params.get("sample_end");
			sample.loopMode = params.get("loop_mode");
			return "1".equals(params.get("play")) ? play(sample) : Reply.ok();
		}
		if ("delete".equals(action)) {
			samples.remove(sample);
			account.storageUsed -= sample.file.length / 1024;
			Store.Bank bank = params.containsKey("current_bank") ? store.banks.get(Long.parseLong(params.get("current_bank"))) : null;
			if (bank != null && bank.owner == account) {
				Element element = bank.element();
				Store.children(element, "basics").get(0).setAttribute("bank_sampler_audiosample", "");
				bank.xml = Store.toXml(element);
			}
			return list(account);
		}
		throw new ServiceError("error", "Unknown samples action " + action);
	}

	private Reply list(Account account) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><samples>");
		for (Sample sample : of(account))
			xml.append(sample.xml());
		return Reply.xml(xml.append("</samples>").toString());
	}

	private Sample find(String id) throws ServiceError {
		for (Sample sample : samples)
			if (Long.toString(sample.id).equals(id))
				return sample;
		throw new ServiceError("error", "Sample " + id + " does not exist");
	}

	/**
	 * A new sample from the uploaded file, under the first free name "Sample n"; its root key is
	 * the one sent, or the detected pitch when none (-1) is sent.
	 */
	private Reply upload(Account account, Map<String, String> params, byte[] upload) throws Exception {
		if (upload == null)
			throw new ServiceError("error", "No sample file");
		byte[] file = upload;
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload));
		if (zip.getNextEntry() != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = zip.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			file = out.toByteArray();
		}
		Sample sample = add(account, file, Integer.parseInt(params.get("user_note")), Integer.parseInt(params.get("user_oct")));
		sample.noiseReduction = "1".equals(params.get("noise_reduction"));
		return Reply.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + sample.xml());
	}

	/** A new sample of the account (a test's own upload goes here too); "quota" when it does not fit. */
	public Sample add(Account account, byte[] file, int userNote, int userOct) throws ServiceError {
		if (account.storageUsed + file.length / 1024 > account.storageMax)
			throw new ServiceError("quota", "Your storage is full");
		Sample sample = new Sample(store.newId(), account, file);
		List<Sample> mine = of(account);
		for (int n = 1; sample.name == null; n++) {
			sample.name = "Sample " + n;
			for (Sample other : mine)
				if (other.name.equalsIgnoreCase(sample.name))
					sample.name = null;
		}
		detectPitch(sample);
		sample.userNote = userNote;
		sample.userOct = userOct;
		if (userNote < 0 || userOct < 0) {
			sample.userNote = Math.max(0, sample.apitchNote);
			sample.userOct = sample.apitchOct < 0 ? 1 : sample.apitchOct;
		}
		samples.add(0, sample);
		account.storageUsed += file.length / 1024;
		return sample;
	}

	/** The 16-bit samples of a mono WAV (AudioRecorder's or Media's), or null for other files. */
	private static ByteBuffer pcm(byte[] file) {
		ByteBuffer wav = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
		return file.length > 44 && wav.getInt(0) == 0x46464952 && wav.getShort(34) == 16 ? wav : null;
	}

	/**
	 * Note and octave (octave 0 starts at C2, 65.4 Hz) from the tone's mean period: the time between
	 * rising crossings of a quarter of its peak, gaps of silence aside.
	 */
	private static void detectPitch(Sample sample) {
		ByteBuffer wav = pcm(sample.file);
		if (wav == null)
			return;
		int count = (sample.file.length - 44) / 2, rate = wav.getInt(24), peak = 0, periods = 0, last = -1;
		long length = 0;
		boolean low = false;
		for (int i = 0; i < count; i++)
			peak = Math.max(peak, Math.abs(wav.getShort(44 + 2 * i)));
		for (int i = 0; i < count; i++) {
			short value = wav.getShort(44 + 2 * i);
			if (value < -peak / 4)
				low = true;
			else if (low && value > peak / 4) {
				low = false;
				if (last >= 0 && i - last < rate / 60) {
					periods++;
					length += i - last;
				}
				last = i;
			}
		}
		if (periods == 0)
			return;
		double hz = (double) rate * periods / length;
		int semitones = (int) Math.round(12 * Math.log(hz / 65.406) / Math.log(2));
		if (semitones >= 0 && semitones < 48) {
			sample.apitchNote = semitones % 12;
			sample.apitchOct = semitones / 12;
		}
	}

	/** The sample's range (sample_ini to sample_end) of a WAV; other files whole. */
	private static Reply play(Sample sample) {
		ByteBuffer wav = pcm(sample.file);
		if (wav == null)
			return Reply.bytes(sample.file, "audio/ogg");
		int count = (sample.file.length - 44) / 2;
		int from = (int) (count * Math.max(0, Float.parseFloat(sample.sampleIni)));
		int to = Math.max(from, (int) (count * Math.min(1, Float.parseFloat(sample.sampleEnd))));
		ByteBuffer out = ByteBuffer.allocate(44 + 2 * (to - from)).order(ByteOrder.LITTLE_ENDIAN);
		out.put(sample.file, 0, 44).put(sample.file, 44 + 2 * from, 2 * (to - from));
		out.putInt(4, 36 + 2 * (to - from)).putInt(40, 2 * (to - from));
		return Reply.bytes(out.array(), "audio/wav");
	}

	/**
	 * A load_bank reply with each sampler bank's sample described as the app reads it: the id
	 * (empty for none), name, detected pitch, settings as last updated, and whether the account
	 * owns it.
	 */
	private String withSamples(Account account, String xml) throws Exception {
		Element root = Call.parse(xml);
		for (Element bank : Store.descendants(root, "bank")) {
			if (!bank.getAttribute("device").equals("sampler"))
				continue;
			Element basics = Store.children(bank, "basics").get(0);
			Sample sample = null;
			for (Sample each : samples)
				if (Long.toString(each.id).equals(basics.getAttribute("bank_sampler_audiosample")))
					sample = each;
			basics.setAttribute("bank_sampler_audiosample", sample == null ? "" : Long.toString(sample.id));
			if (sample != null) {
				basics.setAttribute("sample_name", sample.name);
				basics.setAttribute("apitch_note", sample.apitchNote < 0 ? "" : Integer.toString(sample.apitchNote));
				basics.setAttribute("apitch_oct", sample.apitchOct < 0 ? "" : Integer.toString(sample.apitchOct));
				basics.setAttribute("loop_mode", sample.loopMode);
				basics.setAttribute("sample_owner", sample.owner == account ? "1" : "0");
				basics.setAttribute("user_note", Integer.toString(sample.userNote));
				basics.setAttribute("user_oct", Integer.toString(sample.userOct));
				basics.setAttribute("sample_ini", sample.sampleIni);
				basics.setAttribute("sample_end", sample.sampleEnd);
			}
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + Store.toXml(root);
	}
}
