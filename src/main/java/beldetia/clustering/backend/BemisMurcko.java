/*
 * Clusters molecules by their Bemis and Murcko frameworks at three levels of abstraction. For each
 * new leaf, the callback registered in the constructor reduces the raw molecule into a typed
 * framework, an all-carbon single-bond copy, and that copy with two-bond chain atoms collapsed.
 * Each framework becomes a unique SMILES key. The callback walks from the most abstract level
 * down, finding or creating one group per level beneath the previous one, and adds the leaf to the
 * most specific group. CalculatorFrameworkReduction is an alternative single-level reduction that
 * delegates to a CalculatorPlugin.
 */
package beldetia.clustering.backend;

import beldetia.clustering.backend.oa.ChemFormatFactory;
import beldetia.clustering.backend.oa.OALevelSelect;
import beldetia.core.calculations.BondClassifier;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BemisMurcko extends ClustorImpl {
	Log log=LogFactory.getLog(BemisMurcko.class);
        /**
         * The level count of this reduction decides how many HC levels the constructor adds, and
         * it reduces every leaf.
         */
        private FrameworkReduction fw=new SimpleBMFrameworkReduction();

	public BemisMurcko(ChemFormatFactory ff) {
		super(ff,2);
		
		this.setStoreClusterRepresentantIntermediate(); 
		this.setStoreFirstParentID();
		
		if(ff.isLeavesStored()){
			this.setStoreLeavesFirstParentID();
		}
		// Adds getLevelCount()-1 levels, which is two for the three-level reduction.
		for(int i=1;i<fw.getLevelCount();i++) getHC().addLevel();
		
		if(log.isTraceEnabled())
			log.trace("construct BemisMurcko");
		HC.Callback<Molecule>	ccb = new HC.Callback<Molecule>(0) {

			@Override
			public void processNewLeaf(Entity node, Entity rawnode, Molecule rawmol) {
				super.processNewLeaf(node, rawnode, rawmol);
				if (BemisMurcko.this.log.isTraceEnabled())
					BemisMurcko.this.log.trace("processNewLeaf() node: "+node);
				// bmf[0] is the most specific framework and the last element the most abstract.
				Molecule[] bmf=fw.reduce(rawmol);
				
				String[] smi= new String[bmf.length];
				if(BemisMurcko.this.log.isTraceEnabled()){
					BemisMurcko.this.log.trace("Original:\n"+rawmol.toFormat("sdf"));
					for(int i=0;i<bmf.length;i++){
						BemisMurcko.this.log.trace("BMF "+i+":\n"+bmf[i].toFormat("sdf"));
					}
				}
				for(int i=0;i<bmf.length;i++){
					smi[i]=bmf[i].toFormat("smiles:u");
					// A missing SMILES becomes the empty key, so every framework without SMILES at
					// a level shares one group.
					if(smi[i]==null)
						smi[i]="";
				}
				if(BemisMurcko.this.log.isTraceEnabled()){
					BemisMurcko.this.log.trace("..Murcko smiles series: "+U.sel(smi));
				}
				EntityGroup g=null;
				// Runs from the most abstract framework to the most specific; HC level i+1 holds
				// frameworks of index i, so with three levels it visits levels 3, 2 and 1 in turn.
				for(int i=smi.length-1;i>=0;i--){
					SimplePQValue gq=new SimplePQValue(crSmiles.getPropertyDescriptor());					
					gq.setStringValue(smi[i]);
					if(g==null) {
						// Only the top key is looked up across the whole level; lower keys are
						// looked up among the children of the previous group, so an identical
						// SMILES under two different parents gives two groups.
						g=hc.getGroup(i+1,gq);
						if(g==null) {
							if (BemisMurcko.this.log.isTraceEnabled())
								BemisMurcko.this.log.trace("..Alloc new top level groupgroup");
							g=addGroup(i+1,"murckogroup",bmf[i],smi[i],null,null);
						}
					}else {
						EntityGroup gn= hc.getGroup(g.getHierarchic(),gq);
						if(gn==null) {
							gn=addGroup(i+1,"murckogroup",bmf[i],smi[i],null,null);
							g.getHierarchic().addSubtree(gn);
							if (isFirstParentIDStored()){
								// A newly created child records the index of the group it was
								// attached under.
								firstParent.setPropertyInt(gn.properties(), g.getIndex());
							}
						}
						g=gn;
					}
				}
				//the leaf is added to the finest group g
				g.add(node);
				if (isLeavesFirstParentIDStored()){
					setFirstParentAssociation(node,g);
				}
				if (BemisMurcko.this.log.isTraceEnabled())
					BemisMurcko.this.log.trace("..finished.");
			}
		};
		getHC().addRMDecorator(ccb);
	}




	
	@Override
	public String getShortName() {
		return "BM";
	}
	
	@Override
	public String getLongName() {
		return "Bemis and Murcko framework based clustering";
	}
	
	@Override
	public String getClusteringSummary() {
		return "Single level BM clustering using default framework reduction";
	}
	
	/**
	 * Parsed once per instance and returned unchanged by getPreferredLevel.
	 */
	OALevelSelect prefl= OALevelSelect.parseStatement("finest-1");

	@Override
	public OALevelSelect getPreferredLevel() {
		return prefl;
	}
	
	static public class CalculatorFrameworkReduction implements FrameworkReduction {
		CalculatorPlugin calc;
		public CalculatorFrameworkReduction(CalculatorPlugin calc) {
			this.calc=calc;
		}
		

		@Override
		public Molecule[] reduce(Molecule input) {
			// Works on a clone so that standardize leaves the caller's molecule untouched.
			Molecule m=input.cloneMolecule();
			calc.standardize(m);
			try {
				calc.setMolecule(m);
				calc.run();
			
				return new Molecule[]{calc.getResultMolecule()};
			} catch (Exception e) {
				System.err.println("Exception: "+e.getMessage());
				e.printStackTrace();
				// Any exception from the plugin is printed and turned into a null result.
				return null;
			}
		}


		@Override
		public int getLevelCount() {
			return 1;
		}
		
	}
	public static class SimpleBMFrameworkReduction implements FrameworkReduction {

	        /**
	         * Working molecule for the current reduce call; it is replaced at the start of each
	         * call, and the last array element returned is this very object.
	         */
	        protected Molecule bmf;
	        private BondClassifier bc=new BondClassifier();
	        
	        /**
	         * Strips charge, flags, query properties and labels from every atom; the flags choose
	         * whether atoms all become carbon and bonds all become single.
	         */
	        protected void generalize(boolean keepAtomTypes,boolean keepBondTypes) {
	                bmf.hydrogenize(false);
	                for(int i=0;i<bmf.getAtomCount();i++) {
	                        MolAtom ma=bmf.getAtom(i);
	                        ma.setCharge(0);
	                        ma.setFlags(0);
	                        ma.clearQProps();
	                        ma.clearExtraLabel();
	                        ma.clear();
	                        if(!keepAtomTypes) {
	                                ma.setAtno(6); // carbons
	                        }
	                }
	                for(int i=0;i<bmf.getBondCount();i++) {
	                        MolBond mb=bmf.getBond(i);
	                        mb.setFlags(0,-16); // clear all flags except the lowest four bits
	                        if(!keepBondTypes) {
	                                mb.setType(MolBond.SINGLE);
	                        }
	                }
	        }

	        /**
	         * Reduces graph representation of framework.
	         * */
	        private void reduceGraph() {
	                // Repeatedly finds an atom with exactly two bonds whose neighbours are not
	                // bonded to each other, bonds those neighbours directly, and drops the atom.
	                // The scan restarts after each change and ends when no such atom is left. For
	                // example, a ring of six two-bond atoms shrinks to three atoms, because there
	                // every neighbour pair is already bonded.
	                boolean found=true;

	                while(found){
	                        found=false;

	                        for(int i=0;!found && i<bmf.getAtomCount();i++){
	                                MolAtom ai=bmf.getAtom(i);

	                                if (ai.getBondCount() == 2){
	                                        MolAtom a1 = ai.getLigand(0);
	                                        MolAtom a2 = ai.getLigand(1);

	                                        if (a1.getBondTo(a2) == null){
	                                                bmf.add(new MolBond(a1,a2));

	                                                bmf.removeBond(ai.getBond(0));
	                                                bmf.removeBond(ai.getBond(0));

	                                                bmf.removeAtom(ai);
	                                                found=true;
	                                        }
	                                }
	                        }
	                }
	        }

	        /**
	         * Without keepStub, any atom with one bond is removed and the scan restarts until none
	         * is left, so chains hanging off rings vanish one atom at a time, ring-CH2-CH3 losing
	         * CH3 and then CH2.
	         */
	        private void removeSideChains(boolean keepStub){
	                bc.classify(bmf);

	                boolean found=true;

	                while(found){
	                        found=false;

	                        for(int i=0;!found && i<bmf.getAtomCount();i++){
	                                // Delete side chains recursively.

	                                if (bmf.getAtom(i).getBondCount() == 1){
	                                        // With keepStub, a terminal atom is removed only when
	                                        // its neighbour is terminal too, that is, an isolated
	                                        // two-atom piece.
	                                        if (keepStub){
	                                                MolAtom n = bmf.getAtom(i).getLigand(0);

	                                                if ((n.getBondCount()) == 1){
	                                                        bmf.removeAtom(i);
	                                                        found=true;
	                                                }
	                                        }else{
	                                                bmf.removeAtom(i);
	                                                found=true;
	                                        }
	                                }else if (keepStub){ // Delete terminal ligands of atoms with at most one non-terminal neighbor

	                                        // Counts non-terminal neighbours and blanks them out
	                                        // of the array, so the remaining entries are the
	                                        // terminal ligands to delete; the scan stops at a
	                                        // second non-terminal neighbour, and nothing is
	                                        // removed then.
	                                        int nmn=0;
	                                        MolAtom ai = bmf.getAtom(i);
	                                        MolAtom[] ligands = ai.getLigands();

	                                        for (int j = 0; j < ligands.length; j++){
	                                                if (ligands[j].getBondCount() > 1){
	                                                        nmn++;
	                                                        ligands[j] = null;
	                                                        if (nmn > 1)
	                                                                break; 
	                                                }
	                                        }
									if (nmn <= 1){
	                                                for (int j = 0; j < ligands.length; j++){
	                                                        if (ligands[j] != null){
	                                                                bmf.removeAtom(ligands[j]);
	                                                                found=true;
	                                                        }
	                                                }
	                                        }
	                                }
	                        }
	                }
	        }

	        /**
	         * Keeps the fragment with the most atoms plus implicit hydrogens; on a tie the earlier
	         * fragment wins, and with no fragments bmf stays as it is.
	         */
	        private void removeSmallFragments() {
	                Molecule frags[] = bmf.convertToFrags();

	                if (0 < frags.length) {
	                        bmf = frags[0];
	                        int bmfs = bmf.getAtomCount() + bmf.getImplicitHcount();

	                        for (int i = 1; i < frags.length; ++i) {
	                                int fs = frags[i].getAtomCount() + frags[i].getImplicitHcount();

	                                if (fs > bmfs) {
	                                        bmf = frags[i];
	                                        bmfs = fs;
	                                }
	                        }
	                }
	        }

	        @Override
	        public int getLevelCount() {
	                return 3;
	        }

	        @Override
	        public Molecule[] reduce(Molecule input) {

	                Molecule[] ret = new Molecule[getLevelCount()];
	                bmf=input.cloneMolecule();
	                bmf.clearProperties();

	                removeSmallFragments();

	                generalize(true, true);

	                removeSideChains(false);

	                // An acyclic input is pruned down to a single atom, for ethanol O then C then
	                // nothing more, so it is forced to carbon and every acyclic molecule shares
	                // one key.
	                if (bmf.getAtomCount() == 1)
	                        bmf.getAtom(0).setAtno(6);

	                // Cloned because the following steps keep mutating bmf.
	                ret[0]=bmf.cloneMolecule();

	                generalize(false,false);
	                ret[1]=bmf.cloneMolecule();

	                reduceGraph();
	                ret[2]=bmf;
	                return ret;
	        }

	}
	
	/**
	 * The callback treats index 0 as the most specific framework and higher indices as coarser, so
	 * reduce returns getLevelCount() frameworks in that order.
	 */
	static public interface FrameworkReduction {
		
		Molecule[] reduce(Molecule input);
		int getLevelCount();
	}
}
