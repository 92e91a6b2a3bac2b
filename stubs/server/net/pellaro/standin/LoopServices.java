// Stand-in server (test code): the loop and recorder editors' side of the real server, around the
// core's save_bank. A loop's channel saved with status 3 deletes its device bank. A take uploaded
// with a save_bank (file "record_file" for the bank "record_id") is kept with its recorder bank,
// which then loads with an audio_sample id; reset_sample="1" drops it. sample_waveform draws a take
// as a PNG. The takes count in the account's storage (KB).
package net.pellaro.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;

import net.pellaro.standin.Store.Account;
import net.pellaro.standin.Store.Bank;

public class LoopServices {

	/** An uploaded take: its sample id and file. */
	static class Take {
		final long sampleId;
		final byte[] file;

		Take(long sampleId, byte[] file) {
			this.sampleId = sampleId;
			this.file = file;
		}
	}

	public static void register(final StandInServer server) {
		final Store store = server.store;
		final Map<Long, Take> takes = new HashMap<Long, Take>();
		server.service("save_bank", new Service() {
			public Reply handle(Call call) throws Exception {
				Account account = store.account(call);
				byte[] file = call.files.get("record_file");
				synchronized (store) {
					if (file != null && account.storageUsed + file.length / 1024 > account.storageMax)
						throw new ServiceError("quota", "Your storage is full");
					Element root = call.xml("parameters");
					List<Long> deleted = new ArrayList<Long>();
					for (Element channel : Store.descendants(root, "channel"))
						if ("3".equals(channel.getAttribute("status")))
							deleted.add(Long.parseLong(channel.getAttribute("bank")));
					Reply reply = CoreServices.saveBank(store, account, root);
					for (Long id : deleted) {
						store.banks.remove(id);
						if (takes.containsKey(id))
							account.storageUsed -= takes.remove(id).file.length / 1024;
					}
					Map<Long, Long> ids = new HashMap<Long, Long>();
					String map = reply.headers.get(Reply.IDS_HEADER);
					if (map != null)
						for (String pair : map.split(","))
							ids.put(Long.parseLong(pair.split("=")[0]), Long.parseLong(pair.split("=")[1]));
					for (Element bank : Store.children(root, "bank")) {
						long id = CoreServices.mapped(bank.getAttribute("id"), ids);
						Element basics = Store.children(bank, "basics").isEmpty() ? null : Store.children(bank, "basics").get(0);
						if (bank.getAttribute("device").equals("record") && basics != null && "1".equals(basics.getAttribute("reset_sample"))
								&& takes.containsKey(id))
							account.storageUsed -= takes.remove(id).file.length / 1024;
					}
					if (file != null) {
						long id = CoreServices.mapped(call.field("record_id"), ids);
						Take replaced = takes.put(id, new Take(store.newId(), file));
						account.storageUsed += file.length / 1024 - (replaced == null ? 0 : replaced.file.length / 1024);
					}
					// The stored recorders tell whether they hold a take.
					for (Map.Entry<Long, Take> take : takes.entrySet()) {
						Bank bank = store.banks.get(take.getKey());
						if (bank != null) {
							Element element = bank.element();
							Store.children(element, "basics").get(0).setAttribute("audio_sample", Long.toString(take.getValue().sampleId));
							Store.children(element, "basics").get(0).removeAttribute("reset_sample");
							bank.xml = Store.toXml(element);
						}
					}
					return reply;
				}
			}
		});
		server.service("sample_waveform", new Service() {
			public Reply handle(Call call) throws Exception {
				store.account(call);
				Take take;
				synchronized (store) {
					take = takes.get(Long.parseLong(call.field("record_id")));
				}
				if (take == null)
					throw new ServiceError("error", "No take for " + call.field("record_id"));
				return Reply.bytes(waveform(take.file, "1".equals(call.field("zoom")) ? 2000 : 400, 100), "image/png");
			}
		});
	}

	/** The peaks of a 16-bit WAV, a column a pixel; other files (AMR) draw as one block. */
	static byte[] waveform(byte[] file, int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x263238));
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(0xFF8A3D));
		ByteBuffer wav = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
		boolean pcm = file.length > 44 && wav.getInt(0) == 0x46464952;
		int samples = pcm ? (file.length - 44) / 2 : 0;
		for (int x = 0; x < width; x++) {
			int peak = pcm ? 0 : 32767;
			for (int i = samples * x / width; i < samples * (x + 1) / width; i++)
				peak = Math.max(peak, Math.abs((int) wav.getShort(44 + 2 * i)));
			int h = peak * (height / 2 - 1) / 32767;
			g.drawLine(x, height / 2 - h, x, height / 2 + h);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
