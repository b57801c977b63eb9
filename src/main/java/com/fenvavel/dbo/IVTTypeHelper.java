/*
 * Supplies the list of equipment type names for an account type such as "Medical" or "HVAC". The
 * lists are static and built together by setupTypes on the first getTypeListFromAccountType call
 * that finds one of seven of them null. After that every caller receives the same shared list
 * objects, so a change one caller makes to a list is seen by all. Each list begins with an empty
 * string, so position 0 is a blank type ahead of the named ones.
 */
package com.fenvavel.dbo;

import java.util.ArrayList;

public class IVTTypeHelper {

	/**
	 * Each list is public and static, so any class can read or change it directly. The lists stay
	 * null until setupTypes runs.
	 */
	public static ArrayList<String> medical;
	public static ArrayList<String> restoration;
	public static ArrayList<String> landscape;
	public static ArrayList<String> hvac;
	public static ArrayList<String> fixedAssets;
	public static ArrayList<String> asphalt;
	public static ArrayList<String> plumbing;
	public static ArrayList<String> av;
	public static ArrayList<String> none;

	/**
	 * Creates new lists on every run, replacing any earlier ones. Entries keep the order in which
	 * they are added, and callers receive that order.
	 */
	private static void setupTypes() {
		// MEDICAL
		medical = new ArrayList<String>();
		// The medical list ends with 69 entries: the blank at index 0 and 68 names, so index 1 is
		// "Balances & Weigh Boats" and index 68 is "Wall Storage".
		medical.add("");
		medical.add("Balances & Weigh Boats");
		medical.add("Bandages");
		medical.add("Benchtop/Desktop");
		medical.add("Bins");
		medical.add("Blood Collection");
		medical.add("Boxes & Totes");
		medical.add("Cabinets");
		medical.add("Centrifuges");
		medical.add("Cleaning Supplies & Equipment");
		medical.add("Cold Storage");
		medical.add("Cubitainer Accessories");
		medical.add("Decanters & Wash Bottles");
		medical.add("Document Display");
		medical.add("Draw Stations & Accessories");
		medical.add("Dry Erase White Boards");
		medical.add("Floor Mats");
		medical.add("Foot Stools & Footrests");
		medical.add("Glove Dispenser");
		medical.add("Glove Dispensers");
		medical.add("Gloves");
		medical.add("I.V. Poles");
		medical.add("Kits & Accessories");
		medical.add("Labels");
		medical.add("Laptop Carts");
		medical.add("Lighting");
		medical.add("Linen Carts & Hampers");
		medical.add("Media Storage");
		medical.add("Medical Procedure Carts");
		medical.add("Microscopes & Accessories");
		medical.add("Mixers");
		medical.add("Mobile Cabinets");
		medical.add("Monitor and Tablet Accessories");
		medical.add("Needles");
		medical.add("Tubes & Safety Devices");
		medical.add("Non-Biohazard Waste Disposal");
		medical.add("Phlebotomy Cabinets");
		medical.add("Phlebotomy Carts");
		medical.add("Phlebotomy Chairs");
		medical.add("Phlebotomy Labels");
		medical.add("Phlebotomy Pediatrics");
		medical.add("Phlebotomy Totes");
		medical.add("Phlebotomy Trays");
		medical.add("Pipettes & Accessories");
		medical.add("Refrigeration");
		medical.add("Security and Loss Prevention");
		medical.add("Shelving");
		medical.add("Shipping Containers");
		medical.add("Slides & Accessories");
		medical.add("Specimen Bags");
		medical.add("Specimen Labels");
		medical.add("Specimen Storage");
		medical.add("Stains");
		medical.add("Supply Room");
		medical.add("Tables");
		medical.add("Task Chairs & Stools Phlebotomy Chairs");
		medical.add("Temperature Tracking");
		medical.add("Thermometers");
		medical.add("Timers");
		medical.add("Tissue Collection");
		medical.add("Totes & Drop Boxes");
		medical.add("Tourniquets");
		medical.add("Training & Education");
		medical.add("Tube Caps");
		medical.add("Tube Racks");
		medical.add("Tubes");
		medical.add("Urine Collection");
		medical.add("Utility Carts");
		medical.add("Wall Storage");

		// RESTORATION
		restoration = new ArrayList<String>();
		// The restoration list ends with 30 entries: the blank and 29 names, from "Air Mover" at
		// index 1 to "XL Dehumidifier" at index 29.
		restoration.add("");
		restoration.add("Air Mover");
		restoration.add("Air Scrubber");
		restoration.add("Axial Fan");
		restoration.add("Consumables");
		restoration.add("Data Logger");
		restoration.add("Dehumidifier");
		restoration.add("Deodorizer");
		restoration.add("Desiccant");
		restoration.add("Directed Heat Drying");
		restoration.add("Electronics");
		restoration.add("Extractor");
		restoration.add("Fan");
		restoration.add("Face Masks");
		restoration.add("Floor Machine");
		restoration.add("Generator");
		restoration.add("Hand Tools");
		restoration.add("Heater");
		restoration.add("Hydroxyl");
		restoration.add("Injectidry");
		restoration.add("Ladders");
		restoration.add("Misc.");
		restoration.add("OctiDry");
		restoration.add("Ozone");
		restoration.add("Power Distribution");
		restoration.add("Safety");
		restoration.add("Sprayers");
		restoration.add("Vacuum");
		restoration.add("XL Air Scrubber");
		restoration.add("XL Dehumidifier");

		// LANDSCAPE
		landscape = new ArrayList<String>();
		// The landscape list ends with 38 entries: the blank and 37 names. "Generator", "Ladders"
		// and "Misc." also appear in other lists, but each list holds its own separate string
		// entries.
		landscape.add("");
		landscape.add("Aerator");
		landscape.add("ATV");
		landscape.add("Backpack Blower");
		landscape.add("Ball Cart");
		landscape.add("Battery");
		landscape.add("Battery Charger");
		landscape.add("Brick Saw");
		landscape.add("Chainsaw");
		landscape.add("Clippers");
		landscape.add("Edger");
		landscape.add("Fuel Can");
		landscape.add("Generator");
		landscape.add("Handheld Blower");
		landscape.add("Hand Tools");
		landscape.add("Hedge Trimmer");
		landscape.add("Hoses");
		landscape.add("Ladders");
		landscape.add("Large Saw");
		landscape.add("Loppers");
		landscape.add("Misc.");
		landscape.add("Mowers");
		landscape.add("Multi Tool Attachment");
		landscape.add("Paddle Broom");
		landscape.add("Pole Pruner");
		landscape.add("Power Broom");
		landscape.add("Power Spreader");
		landscape.add("Power Washer");
		landscape.add("Push Blower");
		landscape.add("Push Spreader");
		landscape.add("Rakes");
		landscape.add("Salt Spreader");
		landscape.add("Shovel");
		landscape.add("Snow Blower");
		landscape.add("Sod Cutter");
		landscape.add("Sprayers");
		landscape.add("String Trimmer");
		landscape.add("Vacuum");

		// HVAC
		hvac = new ArrayList<String>();
		// The HVAC list ends with 12 entries: the blank and 11 names. It spells "Air mover" with a
		// lowercase m, so an exact string comparison with the restoration list's "Air Mover" does
		// not match.
		hvac.add("");
		hvac.add("Air mover");
		hvac.add("Air Scrubber");
		hvac.add("Box Fan");
		hvac.add("Dehumidifier");
		hvac.add("Evaporative Cooler");
		hvac.add("Generator");
		hvac.add("Mobile Air Conditioner");
		hvac.add("Portable Air Conditioner");
		hvac.add("Portable Electric Heater");
		hvac.add("Portable Heat Pump");
		hvac.add("Power Breezer");

		// Fixed Assets
		fixedAssets = new ArrayList<String>();
		// The fixed-assets list is the shortest, with 4 entries: the blank, "Carts", "Dollies" and
		// "Totes".
		fixedAssets.add("");
		fixedAssets.add("Carts");
		fixedAssets.add("Dollies");
		fixedAssets.add("Totes");

		// Asphalt
		asphalt = new ArrayList<String>();
		// The asphalt list ends with 19 entries: the blank and 18 names, from "Automatics" at
		// index 1 to "Wheel loader attachment" at index 18.
		asphalt.add("");
		asphalt.add("Automatics");
		asphalt.add("Blower");
		asphalt.add("Broom");
		asphalt.add("Compactor");
		asphalt.add("Dozer attachment");
		asphalt.add("Grader attachment");
		asphalt.add("Laser");
		asphalt.add("Lute");
		asphalt.add("Machine Bucket");
		asphalt.add("Mill attachment");
		asphalt.add("Paver Attachment");
		asphalt.add("Plow attachment");
		asphalt.add("Safety");
		asphalt.add("Saw");
		asphalt.add("Shovel");
		asphalt.add("Skid Steer Attachment");
		asphalt.add("Tool");
		asphalt.add("Wheel loader attachment");

		// Plumbing
		plumbing = new ArrayList<String>();
		// The plumbing list ends with 32 entries: the blank and 31 names, from "Air Compressor" at
		// index 1 to "Welder" at index 31.
		plumbing.add("");
		plumbing.add("Air Compressor");
		plumbing.add("Cable Machine");
		plumbing.add("Cable Machine Accessory");
		plumbing.add("Camera");
		plumbing.add("Camera Locator");
		plumbing.add("Chipping Hammer");
		plumbing.add("Company Truck");
		plumbing.add("Company Van");
		plumbing.add("Company Vehicle");
		plumbing.add("Compressor");
		plumbing.add("Copper Roll");
		plumbing.add("Drain Camera");
		plumbing.add("Drain Machine");
		plumbing.add("Drain Snake");
		plumbing.add("Dump Trailer");
		plumbing.add("Generator");
		plumbing.add("Heavy Machinery");
		plumbing.add("Hydraulic Jetter");
		plumbing.add("Hydro Jetter");
		plumbing.add("Jack Hammer");
		plumbing.add("Jetter");
		plumbing.add("Light Machinery");
		plumbing.add("Line Locator");
		plumbing.add("Micro Drain");
		plumbing.add("Mini Camera");
		plumbing.add("Misc.");
		plumbing.add("Monitor");
		plumbing.add("Power Tool");
		plumbing.add("Sewer Camera");
		plumbing.add("Sewer Snake");
		plumbing.add("Welder");

		// AV
		av = new ArrayList<String>();
		// The AV list ends with 33 entries: the blank and 32 names. It is built in the same pass
		// as the other lists, so it is filled whenever setupTypes runs.
		av.add("");
		av.add("Air Remote");
		av.add("Boom Arm");
		av.add("Camera Body");
		av.add("Card Reader");
		av.add("Color Card");
		av.add("Control Box");
		av.add("Desktop Computer");
		av.add("Harddrive");
		av.add("Laptop");
		av.add("Lens");
		av.add("Light");
		av.add("Lighting Stand");
		av.add("Monitor");
		av.add("Monitor (Camera)");
		av.add("Phone");
		av.add("Power Supply");
		av.add("Printer");
		av.add("Scanner");
		av.add("Shooting Station");
		av.add("Soft Box");
		av.add("Soft Box Octa");
		av.add("Soft Box Ring");
		av.add("Speaker");
		av.add("Speed Ring");
		av.add("Speedbooster");
		av.add("Steamer");
		av.add("Tablet");
		av.add("TV");
		av.add("Tripod");
		av.add("Tripod Head");
		av.add("Turntable");
		av.add("Video Light");
	}

	/**
	 * Returns null for a null account type and for any name that matches none of the eight
	 * branches. The returned list is the shared static object itself, so changes the caller makes
	 * to it persist for later callers.
	 */
	public static ArrayList<String> getTypeListFromAccountType(String accountType) {
		if (accountType == null) {
			return null;
		}
		
		// If any of the seven checked lists is null, setupTypes rebuilds every list, including av.
		// Because one pass fills them all, this branch runs only on the first call or after a
		// caller sets one of these lists to null.
		if (
				landscape == null ||
				medical == null ||
				restoration == null ||
				hvac == null ||
				fixedAssets == null ||
				asphalt == null || 
				plumbing == null)
		{
			setupTypes();
		}

		ArrayList<String> typeList = null;

		// Matching ignores case but needs the whole name, so "hvac" and "Hvac" both return the
		// HVAC list. "FixedAssets", without the space, returns null.
		if (accountType.equalsIgnoreCase("Medical")) {
			typeList = medical;
		} else if (accountType.equalsIgnoreCase("Restoration")) {
			typeList = restoration;
		} else if (accountType.equalsIgnoreCase("Landscape")) {
			typeList = landscape;
		} else if (accountType.equalsIgnoreCase("HVAC")) {
			typeList = hvac;
		} else if (accountType.equalsIgnoreCase("Fixed Assets")) {
			typeList = fixedAssets;
		} else if (accountType.equalsIgnoreCase("Asphalt")) {
			typeList = asphalt;
		} else if (accountType.equalsIgnoreCase("Plumbing")) {
			typeList = plumbing;
		} else if (accountType.equalsIgnoreCase("AV")) {
			typeList = av;
		}

		return typeList;
	}
}
